/*
 * Receives the total byte count and the bytes done so far, in throttled calls.
 */
package com.lorvelix.network.box;

public interface OnProgressUpdateListener<T extends Task> {

	public void onProgressUpdate(long total, int progress);
}
