/*
 * Carries the message text of a web service error; it stays null until filled.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Error answer of the web services: {"ErrorMessage":"..."}.
 */
public class ErrorMessageTO {
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}
}
