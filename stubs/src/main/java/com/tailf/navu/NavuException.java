/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

/** An error while reading or walking the data tree through Navu. */
public class NavuException extends Exception {

    private static final long serialVersionUID = 1L;

    public NavuException(String message) {
        super(message);
    }

    public NavuException(String message, Throwable cause) {
        super(message, cause);
    }
}
