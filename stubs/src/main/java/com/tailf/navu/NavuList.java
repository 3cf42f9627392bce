/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.maapi.MaapiSchemas;

import java.util.List;

/** A list of the data tree; elem(..) gives an entry, or null when there is none. */
public class NavuList extends NavuNode {

    NavuList(NavuContext context, List<ConfObject> path, MaapiSchemas.CSNode node) {
        super(context, path, node);
    }

    public NavuContainer elem(ConfKey key) throws NavuException {
        List<ConfObject> entryPath = new java.util.ArrayList<>(path);
        entryPath.add(key);
        NavuContainer entry = new NavuContainer(context, entryPath, node, null);
        return entry.exists() ? entry : null;
    }

    /** The entry of the key text (the key values as inside braces of a keypath). */
    public NavuContainer elem(String key) throws NavuException {
        try {
            return elem((ConfKey) new ConfPath(getKeyPath() + "{" + key + "}").getKP()[0]);
        } catch (ConfException e) {
            throw new NavuException("Bad key " + key + " for " + getKeyPath(), e);
        }
    }
}
