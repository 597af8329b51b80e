/*
 * Deprecated IOException subtype that only passes its message to IOException.
 */
package app.errors;

import java.io.IOException;

@Deprecated
public class LegacyIOException extends IOException {
	public LegacyIOException(String message) {
		super(message);
	}
}
