/*
 * Stand-in for the LeanCloud SDK's AVException: the error a query or fetch hands its callback.
 */
package com.avos.avoscloud;

public class AVException extends Exception {

    /** The cloud could not be reached or answered something unreadable. */
    public static final int CONNECTION_FAILED = 100;
    /** A query for one object found none. */
    public static final int OBJECT_NOT_FOUND = 101;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
