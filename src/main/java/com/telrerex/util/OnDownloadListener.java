/*
 * Callback for one download: connection with total size, progress updates, completion with result
 * data, or failure.
 */
package com.telrerex.util;

public interface OnDownloadListener
{
	public void onDownloadConnect(int total);
	public void onDownloadUpdate(int currentSize);
	public void onDownloadComplete(Object data);
	public void onDownloadError(Exception e);
}
