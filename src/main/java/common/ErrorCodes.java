package common;

/** Result codes the background tasks hand to the receiver. */
public final class ErrorCodes {
	/** Token activation refused (a valid answer is an expiry time, always positive). */
	public static final int TOKEN_FAILED = -1;

	private ErrorCodes() {}
}
