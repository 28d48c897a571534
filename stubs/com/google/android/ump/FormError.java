// Stand-in for UMP's FormError.
package com.google.android.ump;

/**
 * No error code, unlike UMP's.
 */
public class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
