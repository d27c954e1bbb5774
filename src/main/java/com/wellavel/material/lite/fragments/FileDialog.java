/*
 * Lets the user browse storage from a start folder and pick one regular file, then returns its
 * path to the caller. onCreate wires the list and the Select button and shows the first folder.
 * show rebuilds two parallel lists, entries holding the File objects and names the labels shown,
 * so a tapped position indexes both. The selected field and the Select button's enabled state
 * always change together: show clears both and a file tap sets both, so Select never runs while
 * selected is null.
 */
package com.wellavel.material.lite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.wellavel.material.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file chooser that VPNActivity.raise_file_selection_dialog starts by name for the offline
 * update. It opens an existing file as VPNActivity asks (SELECTION_MODE 1, CAN_SELECT_DIR false,
 * OPTION_ONE_CLICK_SELECT false): a tapped folder opens, a tapped file is selected, and Select
 * returns it under "RESULT_PATH" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class FileDialog extends AppCompatActivity {
    private final List<File> entries = new ArrayList<>();
    private ListView list;
    private Button select;
    private File selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        setTitle(getIntent().getStringExtra("OPTION_PROMPT"));
        list = findViewById(R.id.list);
        select = findViewById(R.id.btnSelect);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    selected = file;
                    select.setEnabled(true);
                }
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", selected.getPath()));
                finish();
            }
        });
        String startPath = getIntent().getStringExtra("START_PATH");
        // A missing extra, or a path that is not a folder, falls back to the external storage
        // root.
        File start = startPath == null ? null : new File(startPath);
        show(start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    /** Lists the folder: its parent first as "../", then its folders and files by name. */
    private void show(File folder) {
        entries.clear();
        List<String> names = new ArrayList<>();
        // The filesystem root has no parent, so no up entry appears there.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("../");
        }
        // listFiles gives null for a folder it cannot read, and the listing then holds only the
        // parent entry, if there is one.
        File[] files = folder.listFiles();
        if (files != null) {
            // Files are ordered by comparing their pathnames, so folders and files are interleaved
            // in one sorted run rather than grouped.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                names.add(file.getName() + (file.isDirectory() ? "/" : ""));
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        selected = null;
        select.setEnabled(false);
    }
}
