/*
 * Callback for a task's start, progress counts, success, failure and final size.
 */
package com.melneza.bookcatch.callback;

public interface ProgressCallback {
	public void progress(int completed, int total, int now);
	public void begin();
	public void success();
	public void failure(Exception e);
	public void complete(int size);
}
