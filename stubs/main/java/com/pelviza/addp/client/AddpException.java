// Replacement for the maker's ADDP client class, which cannot be had: an ADDP exchange failed.
package com.pelviza.addp.client;

public class AddpException extends Exception {

	private static final long serialVersionUID = 1L;

	public AddpException(String message) {
		super(message);
	}
}
