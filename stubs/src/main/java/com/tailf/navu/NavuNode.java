/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.Conf;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the data tree seen through a {@link NavuContext}: its keypath (root first) and schema
 * node; the root and the modules have no schema node.
 */
public abstract class NavuNode {

    final NavuContext context;
    final List<ConfObject> path;
    final MaapiSchemas.CSNode node;

    NavuNode(NavuContext context, List<ConfObject> path, MaapiSchemas.CSNode node) {
        this.context = context;
        this.path = path;
        this.node = node;
    }

    public String getKeyPath() {
        return Conf.kpToString(kp());
    }

    /** The keypath, leaf first. */
    ConfObject[] kp() {
        ConfObject[] kp = new ConfObject[path.size()];
        for (int i = 0; i < kp.length; i++) {
            kp[i] = path.get(path.size() - 1 - i);
        }
        return kp;
    }

    ConfPath confPath() {
        return new ConfPath(kp());
    }

    /** The path of a child node below this one. */
    List<ConfObject> childPath(MaapiSchemas.CSNode child, ConfObject... more) {
        List<ConfObject> childPath = new ArrayList<>(path);
        childPath.add(new ConfTag(ConfNamespace.findNamespaceFromHash(child.getNSHash()), (int) child.getTagHash()));
        childPath.addAll(List.of(more));
        return childPath;
    }

    boolean stored() throws NavuException {
        try {
            return context.getMaapi().exists(context.getMaapiHandle(), confPath());
        } catch (IOException | ConfException e) {
            throw new NavuException("Unable to read " + getKeyPath(), e);
        }
    }

    @Override
    public String toString() {
        return getKeyPath();
    }
}
