/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfException;

/** An error reported by a Maapi call, with its {@link com.tailf.conf.ErrorCode}. */
public class MaapiException extends ConfException {

    private static final long serialVersionUID = 1L;

    public MaapiException(int errorCode, String message) {
        super(errorCode, message);
    }
}
