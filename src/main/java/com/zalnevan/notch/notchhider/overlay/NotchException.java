/*
 * A checked exception that carries a BillingResult. Every constructor chains to the one taking a
 * result and an optional inner exception, which uses the result's message as its own.
 */
package com.zalnevan.notch.notchhider.overlay;

public class NotchException extends Exception{
    BillingResult error;
    public NotchException(BillingResult error) {
        this(error, null);
    }

    public NotchException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public NotchException(BillingResult error, Exception inner) {
        super(error.getMessage(), inner);
        this.error = error;
    }

    public NotchException(int responseCode, String message, Exception inner) {
        this(new BillingResult(responseCode, message), inner);
    }

    public BillingResult getError() {
        return this.error;
    }
}
