/*
 * Unchecked exception that only carries a detail message to whoever catches it.
 */
package com.evsanor.pressreader.android.registration;

public class NotValidCCException extends RuntimeException {

	public NotValidCCException(String detailMessage) {
		super(detailMessage);
	}
	
}
