/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** An error reported by the host, with its {@link ErrorCode}. */
public class ConfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ConfException(String message) {
        this(0, message);
    }

    public ConfException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
