/*
 * Checks that LegacyIOException, and CodedLegacyIOException with its int code, are caught as
 * IOException and keep the message given to their constructors.
 */
package app.errors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class LegacyIOExceptionTest {
    @Test
    public void bothAreCaughtAsIOExceptionsWithTheirMessage() {
        try {
            throw new LegacyIOException("gone");
        } catch (IOException e) {
            assertEquals("gone", e.getMessage());
        }
        try {
            throw new CodedLegacyIOException(7, "lost");
        } catch (IOException e) {
            assertEquals("lost", e.getMessage());
        }
    }
}
