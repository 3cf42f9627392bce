/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfXMLParam;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A container, list entry, module or the root of the data tree, read through a {@link NavuContext}. */
public class NavuContainer extends NavuNode {

    private final MaapiSchemas.CSSchema module;

    /** The root of the data tree. */
    public NavuContainer(NavuContext context) {
        this(context, new ArrayList<>(), null, null);
    }

    NavuContainer(NavuContext context, List<ConfObject> path, MaapiSchemas.CSNode node, MaapiSchemas.CSSchema module) {
        super(context, path, node);
        this.module = module;
    }

    /** From the root, the module of a namespace hash; below, the child container of a tag hash. */
    public NavuContainer container(Integer hash) throws NavuException {
        if (node == null && module == null) {
            MaapiSchemas.CSSchema schema = MaapiSchemas.getInstance().findCSSchema(hash.longValue());
            if (schema == null) {
                throw new NavuException("No namespace with hash " + hash);
            }
            return new NavuContainer(context, path, null, schema);
        }
        return container(child(hash));
    }

    public NavuContainer container(String name) throws NavuException {
        return container(child(name));
    }

    private NavuContainer container(MaapiSchemas.CSNode child) throws NavuException {
        if (!child.isContainer()) {
            throw new NavuException(child.getTag() + " is not a container");
        }
        return new NavuContainer(context, childPath(child), child, null);
    }

    public NavuList list(int hash) throws NavuException {
        MaapiSchemas.CSNode child = child(hash);
        if (!child.isList()) {
            throw new NavuException(child.getTag() + " is not a list");
        }
        return new NavuList(context, childPath(child), child);
    }

    public NavuLeaf leaf(String name) throws NavuException {
        MaapiSchemas.CSNode child = child(name);
        if (!child.isLeaf() && !child.isLeafList()) {
            throw new NavuException(name + " is not a leaf");
        }
        return new NavuLeaf(context, childPath(child), child);
    }

    private MaapiSchemas.CSNode child(long hash) throws NavuException {
        for (MaapiSchemas.CSNode child : children()) {
            if (child.getTagHash() == hash) {
                return child;
            }
        }
        throw new NavuException("No child with hash " + hash + " in " + getName());
    }

    private MaapiSchemas.CSNode child(String name) throws NavuException {
        for (MaapiSchemas.CSNode child : children()) {
            if (child.getTag().equals(name)) {
                return child;
            }
        }
        throw new NavuException("No child " + name + " in " + getName());
    }

    private List<MaapiSchemas.CSNode> children() throws NavuException {
        if (module != null) {
            return module.getRootNode() == null ? List.of() : module.getRootNode().getSiblings();
        }
        if (node == null) {
            throw new NavuException("Go to a module from the root first");
        }
        return node.getChildren();
    }

    /** The root and modules always exist; a container or entry when the store holds it. */
    public boolean exists() throws NavuException {
        return node == null || stored();
    }

    public String getName() {
        return module != null ? module.getPrefix() : node == null ? "/" : node.getTag();
    }

    public ConfXMLParam[] getValues(ConfXMLParam[] params) throws NavuException {
        try {
            return context.getMaapi().getValues(context.getMaapiHandle(), params, confPath());
        } catch (IOException | ConfException e) {
            throw new NavuException("Unable to get values below " + getKeyPath(), e);
        }
    }

    /** The node of a keypath below the root: a container or entry, a list, or a leaf. */
    public NavuNode getNavuNode(ConfPath path) throws ConfException {
        ConfObject[] kp = path.getKP();
        List<MaapiSchemas.CSNode> nodes = path.nodes();
        List<ConfObject> walked = new ArrayList<>();
        MaapiSchemas.CSNode last = null;
        int tags = 0;
        for (int i = kp.length - 1; i >= 0; i--) {
            walked.add(kp[i]);
            if (kp[i] instanceof ConfTag) {
                last = nodes.get(tags++);
            }
        }
        if (last.isList() && kp[0] instanceof ConfKey || last.isContainer()) {
            return new NavuContainer(context, walked, last, null);
        }
        if (last.isList()) {
            return new NavuList(context, walked, last);
        }
        return new NavuLeaf(context, walked, last);
    }
}
