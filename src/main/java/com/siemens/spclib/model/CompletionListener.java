package com.siemens.spclib.model;

/**
 * Reports the outcome of an operation as a success flag plus an Error value.
 */
public interface CompletionListener {
	/**
	 * Called on op complete
	 * @param success
	 * @param error
	 */
	public void onCompletion(boolean success, Error error);
	
}
