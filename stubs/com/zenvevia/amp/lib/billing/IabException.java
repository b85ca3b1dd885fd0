// Stand-in for the Play in-app billing helper's IabException: a failed billing operation.
package com.zenvevia.amp.lib.billing;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
