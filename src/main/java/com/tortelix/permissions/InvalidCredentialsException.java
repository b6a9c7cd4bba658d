/*
 * Checked exception carrying a message about malformed credential data.
 */
package com.tortelix.permissions;

public class InvalidCredentialsException extends Exception {

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
