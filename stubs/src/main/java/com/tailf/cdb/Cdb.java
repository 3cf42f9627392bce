/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfException;
import com.tailf.maapi.Store;

import java.io.IOException;
import java.net.Socket;

/** A connection to the configuration database, source of subscriptions and sessions. */
public class Cdb {

    private final String name;
    private final Socket socket;

    public Cdb(String name, Socket socket) throws IOException, ConfException {
        if (socket == null || !socket.isConnected()) {
            throw new IOException("Cdb " + name + " needs a connected socket");
        }
        this.name = name;
        this.socket = socket;
    }

    public CdbSubscription newSubscription() {
        return new CdbSubscription(this);
    }

    public Socket getSocket() {
        return socket;
    }

    /** A session on running, or on running before the commit being notified (pre-commit). */
    public CdbSession startSession(CdbDBType dbType) {
        // dbType is ignored; NSO opens the database named.
        return new CdbSession(Store.preCommitRunning());
    }

    @Override
    public String toString() {
        return "Cdb[" + name + "]";
    }
}
