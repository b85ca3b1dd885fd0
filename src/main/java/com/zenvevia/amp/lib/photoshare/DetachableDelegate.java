/*
 * Implemented by whatever a DetachableAsyncTask reports to; the task asks it to show or hide its
 * dialog by id and hands it any exception.
 */
package com.zenvevia.amp.lib.photoshare;

/**
 * The component a DetachableAsyncTask reports to: it shows and hides the task's dialog and
 * hears about errors.
 */
public interface DetachableDelegate {

	void showDialog(int dialogId);

	void hideDialog();

	void asyncExceptionOccurred(Exception e);
}
