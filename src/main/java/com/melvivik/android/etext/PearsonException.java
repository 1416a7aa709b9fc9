/*
 * Checked exception with an optional message and cause; each constructor hands its arguments
 * unchanged to Exception.
 */
package com.melvivik.android.etext;

/**
 * Generic pearson exception
 */
public class PearsonException extends Exception {

    public PearsonException() {
    }

    public PearsonException(String detailMessage) {
        super(detailMessage);
    }

    public PearsonException(Throwable throwable) {
        super(throwable);
    }

    public PearsonException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
