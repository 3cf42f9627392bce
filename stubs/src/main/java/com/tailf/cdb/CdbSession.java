/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfXMLParam;
import com.tailf.maapi.Store;

import java.io.IOException;

import org.w3c.dom.Document;

/** A read session on one database of a {@link Cdb}: a copy of it as the session started. */
public class CdbSession {

    private final Document doc;

    CdbSession(Document doc) {
        this.doc = doc;
    }

    /** The position of a list entry in its list, or -1 when there is no such entry. */
    public int index(ConfPath path) throws IOException, ConfException {
        Store.Pos pos = Store.resolve(doc, path.getKP(), false, false);
        if (pos.elem == null || pos.key == null) {
            return -1;
        }
        return Store.children(pos.parent, pos.node.getTag()).indexOf(pos.elem);
    }

    public ConfXMLParam[] getValues(ConfXMLParam[] params, String path) throws IOException, ConfException {
        return Store.getValues(doc, params, new ConfPath(path).getKP());
    }

    public ConfObject getCase(String choice, ConfPath path) throws IOException, ConfException {
        Store.Pos pos = Store.resolve(doc, path.getKP(), false, false);
        return Store.activeCase(pos.node, choice, pos.exists() ? pos.elem : null);
    }
}
