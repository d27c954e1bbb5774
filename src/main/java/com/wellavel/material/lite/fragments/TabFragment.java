/*
 * Reads the saved server configuration each time the view is created and fills two spinners from
 * its "Servers" and "Networks" arrays, each tied to an int preference key. readConfig turns any
 * missing, unreadable or invalid file into an empty object, so both arrays come back null and bind
 * shows empty spinners instead of failing. The stored positions persist across views: bind
 * restores each spinner from its key and writes every change back.
 */
package com.wellavel.material.lite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.wellavel.material.lite.ProtectedBaseApplication;
import com.wellavel.material.lite.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen's content: a spinner of the servers and one of the networks that
 * files/configcfg.json lists. Each starts at the position stored under its preference and stores
 * the position that the user picks.
 */
public class TabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        JSONObject config = readConfig();
        bind(view.findViewById(R.id.serverSpinner), config.optJSONArray("Servers"), "ServerSpin1");
        bind(view.findViewById(R.id.networkSpinner), config.optJSONArray("Networks"), "NetSpin1");
        return view;
    }

    private JSONObject readConfig() {
        File file = new File(getActivity().getFilesDir(), "configcfg.json");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length so the whole file is read in one go;
            // readFully throws if the file turns out shorter than that.
            byte[] buffer = new byte[(int) file.length()];
            in.readFully(buffer);
            return new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    private void bind(Spinner spinner, JSONArray entries, final String key) {
        List<String> names = new ArrayList<>();
        // A null array, meaning the key is missing or holds no array, simply yields no names;
        // optString turns entries that are not strings into their text form.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            names.add(entries.optString(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int position = ProtectedBaseApplication.getSharedPreferences().getInt(key, 0);
        // A stale position past the end is ignored: for example, a stored 2 with only two entries
        // fails 2 < 2, and the spinner stays on the first entry.
        if (position < names.size()) {
            spinner.setSelection(position);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the position is stored before the listener
                // returns.
                ProtectedBaseApplication.getSharedPreferences().edit().putInt(key, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
