/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ErrorCode;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * A management session on a socket connected to the host: user sessions, transactions and the
 * reads and writes of the in-process store.
 */
public class Maapi {

    private static final AtomicInteger USER_SESSIONS = new AtomicInteger(1);

    private final Socket socket;
    private int userSession = -1;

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
        // The user and context arguments are ignored here. The id comes from a counter shared by
        // every Maapi in the JVM, starting at 1, and no session is opened on the host.
        this.userSession = USER_SESSIONS.getAndIncrement();
        return userSession;
    }

    public void attach(int th, int ns, int usid) throws IOException, ConfException {
        // The namespace argument is ignored here. Attaching only checks that the transaction
        // handle is known and takes the user session id, and nothing binds this socket to the
        // transaction.
        Store.trans(th);
        userSession = usid;
    }

    public void attach(int th, int ns) throws IOException, ConfException {
        Store.trans(th);
    }

    public void detach(int th) throws IOException, ConfException {
        // Detaching only checks that the handle is known. Nothing is unbound here.
        Store.trans(th);
    }

    public void setUserSession(int usid) throws IOException, ConfException {
        if (usid <= 0) {
            throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No such user session: " + usid);
        }
        userSession = usid;
    }

    /** Starts a transaction over a private copy of running; mode 1 reads, 2 reads and writes. */
    public int startTrans(int db, int mode) throws IOException, ConfException {
        if (userSession <= 0) {
            throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No user session on this socket");
        }
        // The db argument is ignored here. A transaction started for operational or any other
        // datastore gets the same copy of running.
        return Store.startTrans(mode);
    }

    public void applyTrans(int th, boolean keepOpen) throws IOException, ConfException {
        // keepOpen is ignored here. What happens to the transaction after the apply is left to the
        // store.
        Store.apply(th);
    }

    public void finishTrans(int th) throws IOException, ConfException {
        Store.finish(th);
    }

    /** Flags only tune the host's reads; the store has nothing to tune. */
    public void setFlags(int th, EnumSet<MaapiFlag> flags) throws IOException, ConfException {
        Store.trans(th);
    }

    /** The keypaths of the nodes a leafref leaf points at. */
    public ConfObject[][] deref(int th, String fmt, Object... args) throws IOException, ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, Store.kp(fmt, args), false, false);
            MaapiSchemas.CSType type = pos.node.getType();
            if (type == null || type.leafrefPath == null) {
                throw new MaapiException(ErrorCode.ERR_BADPATH, "Not a leafref: " + fmt);
            }
            if (pos.elem == null) {
                throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No value: " + fmt);
            }
            List<Element> targets = Store.select(pos.elem, type.leafrefPath);
            List<ConfObject[]> result = new ArrayList<>();
            for (Element target : targets) {
                if (target.getTextContent().equals(pos.elem.getTextContent())) {
                    result.add(Store.keypathOf(target));
                }
            }
            return result.toArray(new ConfObject[0][]);
        }
    }

    public void create(int th, ConfPath path) throws IOException, ConfException {
        create(th, path.getKP(), false);
    }

    public void create(int th, String fmt, Object... args) throws IOException, ConfException {
        create(th, Store.kp(fmt, args), false);
    }

    /** Creates a list entry, presence container or empty leaf; shared, an existing one is no error. */
    private void create(int th, ConfObject[] kp, boolean shared) throws ConfException {
        Store.Trans t = Store.writable(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, kp, true, true);
            if (pos.elem != null || pos.node.isContainer() && !pos.node.isPresence()) {
                if (shared) {
                    return;
                }
                throw new MaapiException(ErrorCode.ERR_ALREADY_EXISTS, "Already exists: " + new ConfPath(kp));
            }
            if (pos.key != null) {
                Store.createEntry(pos.parent, pos.node, pos.key);
            } else if (pos.node.isContainer() || pos.node.isEmptyLeaf()) {
                Store.append(pos.parent, pos.node.getTag());
            } else {
                throw new MaapiException(ErrorCode.ERR_BADPATH, "Can not create: " + new ConfPath(kp));
            }
        }
    }

    public void delete(int th, String fmt, Object... args) throws IOException, ConfException {
        Store.Trans t = Store.writable(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, Store.kp(fmt, args), false, false);
            if (pos.elem == null) {
                throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No such element: " + new ConfPath(fmt, args));
            }
            for (Element e : pos.key != null ? List.of(pos.elem) : Store.children(pos.parent, pos.node.getTag())) {
                pos.parent.removeChild(e);
            }
        }
    }

    /** The case of the choice that holds data, or null when none does. */
    public ConfTag getCase(int th, String choice, String fmt, Object... args) throws IOException, ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, Store.kp(fmt, args), false, false);
            return Store.activeCase(pos.node, choice, pos.exists() ? pos.elem : null);
        }
    }

    public ConfValue getElem(int th, ConfPath path) throws IOException, ConfException {
        return getElem(th, path.getKP());
    }

    public ConfValue getElem(int th, String fmt, Object... args) throws IOException, ConfException {
        return getElem(th, Store.kp(fmt, args));
    }

    private ConfValue getElem(int th, ConfObject[] kp) throws ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, kp, false, false);
            if (!pos.node.isLeaf() && !pos.node.isLeafList()) {
                throw new MaapiException(ErrorCode.ERR_BADPATH, "Not a leaf: " + new ConfPath(kp));
            }
            ConfValue value = pos.reachable && pos.parent != null ? Store.value(pos.node, pos.parent) : null;
            if (value == null && pos.reachable) {
                value = pos.node.getDefval();
            }
            if (value == null) {
                throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No such element: " + new ConfPath(kp));
            }
            return value;
        }
    }

    public void setElem(int th, ConfObject value, ConfPath path) throws IOException, ConfException {
        setElem(th, value, path.getKP());
    }

    public void setElem(int th, ConfObject value, String fmt, Object... args) throws IOException, ConfException {
        setElem(th, value, Store.kp(fmt, args));
    }

    public void setElem(int th, String value, String fmt, Object... args) throws IOException, ConfException {
        setElem(th, new ConfBuf(value), Store.kp(fmt, args));
    }

    private void setElem(int th, ConfObject value, ConfObject[] kp) throws ConfException {
        Store.Trans t = Store.writable(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, kp, true, false);
            if (!pos.reachable) {
                throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No such element: " + new ConfPath(kp));
            }
            Store.setLeaf(pos.parent, pos.node, value);
        }
    }

    public void sharedCreate(int th, boolean createBackPointer, ConfPath path) throws IOException, ConfException {
        // createBackPointer is ignored, and no reference count or back pointer is recorded, unlike
        // the host's shared create. The only difference from create here is that an existing node
        // is no error.
        create(th, path.getKP(), true);
    }

    public void sharedCreate(int th, ConfPath path) throws IOException, ConfException {
        create(th, path.getKP(), true);
    }

    public void sharedCreate(int th, String fmt, Object... args) throws IOException, ConfException {
        create(th, Store.kp(fmt, args), true);
    }

    public void sharedSetElem(int th, ConfObject value, ConfPath path) throws IOException, ConfException {
        // The shared set is the same as setElem here. Nothing marks the value as set by a shared
        // write.
        setElem(th, value, path.getKP());
    }

    public void sharedSetElem(int th, ConfObject value, String fmt, Object... args) throws IOException, ConfException {
        setElem(th, value, Store.kp(fmt, args));
    }

    public void sharedSetElem(int th, String value, String fmt, Object... args) throws IOException, ConfException {
        setElem(th, new ConfBuf(value), Store.kp(fmt, args));
    }

    public boolean exists(int th, ConfPath path) throws IOException, ConfException {
        return exists(th, path.getKP());
    }

    public boolean exists(int th, String fmt, Object... args) throws IOException, ConfException {
        return exists(th, Store.kp(fmt, args));
    }

    private boolean exists(int th, ConfObject[] kp) throws ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            return Store.resolve(t.doc, kp, false, false).exists();
        }
    }

    public MaapiCursor newCursor(int th, ConfPath path) throws IOException, ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            Store.Pos pos = Store.resolve(t.doc, path.getKP(), false, false);
            if (!pos.node.isList() || pos.key != null) {
                throw new MaapiException(ErrorCode.ERR_BADPATH, "Not a list: " + path);
            }
            List<ConfKey> keys = new ArrayList<>();
            if (pos.parent != null && pos.reachable) {
                for (Element entry : Store.children(pos.parent, pos.node.getTag())) {
                    ConfObject[] kp = Store.keypathOf(entry);
                    keys.add((ConfKey) kp[0]);
                }
            }
            return new MaapiCursor(path, keys);
        }
    }

    public MaapiCursor newCursor(int th, String fmt, Object... args) throws IOException, ConfException {
        return newCursor(th, new ConfPath(fmt, args));
    }

    public ConfKey getNext(MaapiCursor cursor) throws IOException, ConfException {
        return cursor.next();
    }

    public ConfXMLParam[] getValues(int th, ConfXMLParam[] params, ConfPath path) throws IOException, ConfException {
        return Store.getValues(Store.trans(th).doc, params, path.getKP());
    }

    public ConfXMLParam[] getValues(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        return Store.getValues(Store.trans(th).doc, params, Store.kp(fmt, args));
    }

    public void setValues(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        Store.setValues(Store.writable(th).doc, params, Store.kp(fmt, args));
    }

    /** As setValues below the path; back pointers are not modelled. */
    public void sharedSetValues(int th, ConfXMLParam[] params, boolean createBackPointer, ConfPath path) throws IOException, ConfException {
        Store.setValues(Store.writable(th).doc, params, path.getKP());
    }

    /** Runs an action; its implementation belongs to some package, so the reply is the input params. */
    public ConfXMLParam[] requestActionTh(int th, ConfXMLParam[] params, String fmt, Object... args) throws IOException, ConfException {
        Store.trans(th);
        ConfPath path = new ConfPath(fmt, args);
        List<MaapiSchemas.CSNode> nodes = path.nodes();
        if (!nodes.get(nodes.size() - 1).isAction()) {
            throw new MaapiException(ErrorCode.ERR_BADPATH, "Not an action: " + path);
        }
        return params.clone();
    }

    /** Calls the result callback with each node the XPath selects from the root. */
    public void xpathEval(int th, MaapiXPathEvalResult result, Object trace, String xpath, Object initialState, Object contextNode, Object... args) throws IOException, ConfException {
        // The contextNode and trace arguments are ignored here. The expression is formatted with
        // the args by String.format and is always evaluated from the document element.
        Store.Trans t = Store.trans(th);
        List<ResultTypeKeyPathValue> selected = new ArrayList<>();
        synchronized (Store.LOCK) {
            for (Element e : Store.select(t.doc.getDocumentElement(), String.format(xpath, args))) {
                selected.add(Store.column(e, "."));
            }
        }
        for (ResultTypeKeyPathValue node : selected) {
            if (result.result(node.keyPath(), node.confValue(), initialState) != XPathNodeIterateResultFlag.ITER_CONTINUE) {
                return;
            }
        }
    }

    /** The keypath of an XPath location path whose list steps have a predicate per key. */
    public ConfPath xpath2kpath(String xpath) throws IOException, ConfException {
        StringBuilder keypath = new StringBuilder();
        MaapiSchemas.CSNode node = null;
        java.util.regex.Matcher step = java.util.regex.Pattern
                .compile("/(?:([\\w.-]+):)?([\\w.-]+)((?:\\[[^\\]]*\\])*)").matcher(xpath);
        int end = 0;
        while (step.find() && step.start() == end) {
            end = step.end();
            node = node == null ? MaapiSchemas.getInstance().findTop(step.group(1), step.group(2)) : node.getChild(step.group(2));
            if (node == null) {
                throw new MaapiException(ErrorCode.ERR_BADPATH, "Bad XPath step " + step.group() + " in " + xpath);
            }
            keypath.append('/').append(step.group(1) == null ? "" : step.group(1) + ":").append(step.group(2));
            java.util.Map<String, String> predicates = new java.util.HashMap<>();
            java.util.regex.Matcher p = java.util.regex.Pattern
                    .compile("\\[\\s*(?:[\\w.-]+:)?([\\w.-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")\\s*\\]").matcher(step.group(3));
            while (p.find()) {
                predicates.put(p.group(1), p.group(2) != null ? p.group(2) : p.group(3));
            }
            if (node.isList() && !predicates.isEmpty()) {
                keypath.append('{');
                for (int k = 0; k < node.getKeys().size(); k++) {
                    String value = predicates.get(node.getKey(k).getTag());
                    if (value == null) {
                        throw new MaapiException(ErrorCode.ERR_XPATH, "No predicate for key " + node.getKey(k).getTag() + " in " + xpath);
                    }
                    keypath.append(k == 0 ? "" : " ").append(ConfKey.quote(value));
                }
                keypath.append('}');
            }
        }
        if (end == 0 || end != xpath.length()) {
            throw new MaapiException(ErrorCode.ERR_XPATH, "Not a location path: " + xpath);
        }
        return new ConfPath(keypath.toString());
    }

    public <T> QueryResult<T> queryStart(int th, String xpath, String contextNode, int chunkSize, int initialOffset, List<String> selection, Class<T> resultType) throws IOException, ConfException {
        return queryStart(th, xpath, contextNode, chunkSize, initialOffset, selection, List.of(), true, resultType);
    }

    /**
     * Evaluates the XPath from the context keypath on the transaction's copy: one row per node,
     * one column per selection expression, sorted by the sort expressions, from the 1-based offset
     * (0 and 1 both mean the first); the chunk size only sizes fetching.
     */
    public <T> QueryResult<T> queryStart(int th, String xpath, String contextNode, int chunkSize, int initialOffset, List<String> selection, List<String> sort, boolean ascending, Class<T> resultType) throws IOException, ConfException {
        Store.Trans t = Store.trans(th);
        synchronized (Store.LOCK) {
            List<Element> nodes = new ArrayList<>();
            Element context = Store.element(t.doc, contextNode);
            if (context != null) {
                nodes.addAll(Store.select(context, xpath));
            }
            if (!sort.isEmpty()) {
                Comparator<Element> order = null;
                for (String expr : sort) {
                    Comparator<Element> next = Comparator.comparing(e -> Store.sortKey(e, expr), Store::compareSortKeys);
                    order = order == null ? next : order.thenComparing(next);
                }
                nodes.sort(ascending ? order : order.reversed());
            }
            List<QueryResult.Entry<T>> rows = new ArrayList<>();
            for (int i = Math.max(initialOffset, 1) - 1; i < nodes.size(); i++) {
                List<T> columns = new ArrayList<>();
                for (String expr : selection) {
                    columns.add(resultType.cast(Store.column(nodes.get(i), expr)));
                }
                rows.add(new QueryResult.Entry<>(columns));
            }
            return new QueryResult<>(rows);
        }
    }

    public void ncsApplyTemplate(int th, String templateName, ConfPath rootKeypath, Properties variables, boolean shared, boolean backPointer) throws IOException, ConfException {
        ncsApplyTemplate(th, templateName, rootKeypath, variables, null, shared, backPointer);
    }

    /**
     * Applies the host's named template: {@code templates/<name>.xml} from the classpath, each
     * {$VAR} replaced from the variables, merged below the root keypath. The document's children
     * are the nodes below the root; list entries hold their key leaves.
     */
    public void ncsApplyTemplate(int th, String templateName, ConfPath rootKeypath, Properties variables, String document, boolean shared, boolean backPointer) throws IOException, ConfException {
        // The document, shared and backPointer arguments are ignored. The template's nodes become
        // plain writes through setValues, with no sharing or back pointers recorded.
        Store.Trans t = Store.writable(th);
        String text;
        try (java.io.InputStream in = Maapi.class.getClassLoader().getResourceAsStream("templates/" + templateName + ".xml")) {
            if (in == null) {
                throw new MaapiException(ErrorCode.ERR_NOEXISTS, "No such template: " + templateName);
            }
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        for (String name : variables.stringPropertyNames()) {
            text = text.replace("{$" + name + "}", variables.getProperty(name));
        }
        Element root;
        try {
            root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(text))).getDocumentElement();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new MaapiException(ErrorCode.ERR_BADPATH, "Bad template " + templateName + ": " + e.getMessage());
        }
        List<MaapiSchemas.CSNode> nodes = rootKeypath.nodes();
        if (nodes.isEmpty()) {
            throw new MaapiException(ErrorCode.ERR_BADPATH, "A template needs a root keypath");
        }
        MaapiSchemas.CSNode base = nodes.get(nodes.size() - 1);
        List<ConfXMLParam> params = new ArrayList<>();
        for (Element child : Store.children(root, null)) {
            Store.templateParams(base, child, params);
        }
        Store.setValues(t.doc, params.toArray(new ConfXMLParam[0]), rootKeypath.getKP());
    }
}
