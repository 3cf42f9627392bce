/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.dp;

/** The transaction a callback from the host runs in (-1 when there is none) and its user session. */
public class DpTrans {

    private final int transactionHandle;
    private final DpUserInfo userInfo;

    public DpTrans(int transactionHandle, DpUserInfo userInfo) {
        this.transactionHandle = transactionHandle;
        this.userInfo = userInfo;
    }

    public int getTransaction() {
        return transactionHandle;
    }

    public DpUserInfo getUserInfo() {
        return userInfo;
    }
}
