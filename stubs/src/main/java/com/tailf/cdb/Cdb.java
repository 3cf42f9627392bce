/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfException;

import java.io.IOException;
import java.net.Socket;

/** A connection to the configuration database, source of subscriptions and sessions. */
public class Cdb {

    private final String name;
    private final Socket socket;

    public Cdb(String name, Socket socket) throws IOException, ConfException {
        this.name = name;
        this.socket = socket;
    }

    public CdbSubscription newSubscription() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public Socket getSocket() {
        return socket;
    }

    public CdbSession startSession(CdbDBType dbType) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }
}
