/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A management session on a socket connected to the host: user sessions, transactions and the
 * reads and writes of the in-process store.
 */
public class Maapi {

    private static final AtomicInteger USER_SESSIONS = new AtomicInteger(1);

    private final Socket socket;
    private int userSession = -1;
    private String user;

    public Maapi(Socket socket) throws IOException, ConfException {
        if (socket == null || !socket.isConnected()) {
            throw new IOException("Maapi needs a connected socket");
        }
        this.socket = socket;
    }

    public static List<ConfNamespace> getAutoNsList() {
        MaapiSchemas.getInstance();
        return ConfNamespace.registered();
    }

    public Socket getSocket() {
        return socket;
    }

    public MaapiSchemas loadSchemas() throws ConfException {
        return MaapiSchemas.getInstance();
    }

    /** Sign-in is not rebuilt: any non-empty user and password is accepted. */
    public boolean authenticate(String user, String password) throws IOException, ConfException {
        return user != null && !user.isEmpty() && password != null && !password.isEmpty();
    }

    /** Starts a user session for the user on this socket; returns its id. */
    public int startUserSession(String user, String context) throws IOException, ConfException {
        this.user = user;
        this.userSession = USER_SESSIONS.getAndIncrement();
        return userSession;
    }

    public void attach(int th, int ns, int usid) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void attach(int th, int ns) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void detach(int th) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setUserSession(int usid) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public int startTrans(int db, int mode) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void applyTrans(int th, boolean keepOpen) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void finishTrans(int th) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setFlags(int th, EnumSet<MaapiFlag> flags) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfObject[][] deref(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void create(int th, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void create(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void delete(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfTag getCase(int th, String choice, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfValue getElem(int th, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfValue getElem(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setElem(int th, ConfObject value, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setElem(int th, ConfObject value, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setElem(int th, String value, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedCreate(int th, boolean createBackPointer, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedCreate(int th, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedCreate(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedSetElem(int th, ConfObject value, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedSetElem(int th, ConfObject value, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void sharedSetElem(int th, String value, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public boolean exists(int th, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public boolean exists(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public MaapiCursor newCursor(int th, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public MaapiCursor newCursor(int th, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfKey getNext(MaapiCursor cursor) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfXMLParam[] getValues(int th, ConfXMLParam[] params, ConfPath path) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfXMLParam[] getValues(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public void setValues(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }

    public ConfXMLParam[] requestActionTh(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public void xpathEval(int th, MaapiXPathEvalResult result, Object trace, String xpath, Object initialState, Object contextNode, Object... args) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public ConfPath xpath2kpath(String xpath) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public <T> QueryResult<T> queryStart(int th, String xpath, String contextNode, int chunkSize, int initialOffset, List<String> selection, Class<T> resultType) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public <T> QueryResult<T> queryStart(int th, String xpath, String contextNode, int chunkSize, int initialOffset, List<String> selection, List<String> sort, boolean ascending, Class<T> resultType) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public void ncsApplyTemplate(int th, String templateName, ConfPath rootKeypath, Properties variables, boolean shared, boolean backPointer) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public void ncsApplyTemplate(int th, String templateName, ConfPath rootKeypath, Properties variables, String document, boolean shared, boolean backPointer) throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }
}
