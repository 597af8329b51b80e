/*
 * Deprecated LegacyIOException that also keeps an int error code, fixed when it is constructed.
 */
package app.errors;

@Deprecated
public class CodedLegacyIOException extends LegacyIOException {
	// 错误码
	private final int code;

	public CodedLegacyIOException(int code, String message) {
		super(message);
		this.code = code;
	}
}
