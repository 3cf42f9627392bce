/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** The error codes a {@link ConfException} carries. */
public class ErrorCode {
    public static final int ERR_NOEXISTS = 1;
    public static final int ERR_ALREADY_EXISTS = 2;
    public static final int ERR_XPATH = 3;
    public static final int ERR_BADPATH = 4;
    public static final int ERR_BAD_TYPE = 5;
    public static final int ERR_NOT_WRITABLE = 6;
}
