/*
 * Pairs a store response code with a message; only code 0 counts as success.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * The outcome of a billing call: the store's response code and a message that ends with the
 * response in brackets, for example "Item unavailable (response: 4)".
 */
public class BillingResult {
    public static final int OK = 0;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null message still builds a string through concatenation, for example "null (response:
        // 6)".
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
