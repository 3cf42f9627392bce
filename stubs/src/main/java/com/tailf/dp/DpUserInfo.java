/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.dp;

/** The user session a callback from the host runs in. */
public class DpUserInfo {

    private final int userSessionId;

    public DpUserInfo(int userSessionId) {
        this.userSessionId = userSessionId;
    }

    public int getUserId() {
        return userSessionId;
    }
}
