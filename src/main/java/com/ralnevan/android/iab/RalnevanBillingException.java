/*
 * Checked exception for a billing failure; it keeps the result code and message in its own public
 * fields instead of passing the message to Exception.
 */
package com.ralnevan.android.iab;

/**
 * Wrapper class for Exception happens during billing flow
 */
public class RalnevanBillingException extends Exception {

    private static final long serialVersionUID = 5124269356870952682L;
    public final int resultCode;
    public final String message;

    public RalnevanBillingException(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }
}
