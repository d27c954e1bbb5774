/*
 * Two steps that Worker calls: runFirst in the background, then runLast on the main thread.
 */
package com.wellavel.material.lite.utils.worker;

public interface WorkerAction {

	public void runFirst();

	public void runLast();

}
