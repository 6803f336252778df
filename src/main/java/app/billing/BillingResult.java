/*
 * Immutable holder that pairs an integer response code with a debug message, both set once at
 * construction.
 */
package app.billing;

public final class BillingResult{

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
