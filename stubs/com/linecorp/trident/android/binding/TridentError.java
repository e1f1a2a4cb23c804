/* Stand-in for the Trident SDK's error (the SDK cannot be had): a code and a message. */
package com.linecorp.trident.android.binding;

public class TridentError {
    private final int code;
    private final String message;

    public TridentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "TridentError{" + code + ", " + message + "}";
    }
}
