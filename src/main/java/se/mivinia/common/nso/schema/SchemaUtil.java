package se.mivinia.common.nso.schema;

import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfTypeDescriptor;
import com.tailf.conf.ConfValue;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiException;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.path.MaapiPath;

public class SchemaUtil {

    private static final Logger logger = Logger.getLogger(SchemaUtil.class);

    // Local caching of schemas, paths and their nodes
    private static final Map<String, MaapiSchemas.CSNode> TAGPATH_TO_NODE = new HashMap<>();
    private static final Map<CSNodeTagHash, MaapiSchemas.CSNode> NS_TAG_TO_NODE = new HashMap<>();
    private static final Map<Long, ConfNamespace> NS_HASH_TO_NS_OBJ = new HashMap<>();
    private static MaapiSchemas MAAPI_SCHEMAS;

    /**
     * Retrieves the MaapiSchemas object from Maapi.
     *
     * @return MaapiSchemas object
     */
    public static MaapiSchemas getSchemas() {
        // Loaded once and kept for the life of the process; if loading fails a SchemaException is
        // thrown, the field stays null and the next call retries the connection.
        if (MAAPI_SCHEMAS == null) {
            try (MaapiChannel channel = new MaapiChannel()) {
                MAAPI_SCHEMAS = channel.getMaapi().loadSchemas();
            } catch (UnknownHostException e) {
                throw new SchemaException("Failed to connect to NCS host.", e);
            } catch (IOException e) {
                throw new SchemaException("Failed to create socket.", e);
            } catch (ConfException e) {
                throw new SchemaException("Failed to create MAAPI socket.", e);
            }
        }
        return MAAPI_SCHEMAS;
    }

    /**
     * Retrieves a namespace from the namespace hash value.
     *
     * WARNING: This method is not guaranteed to return unloaded namespaces.
     *
     * @param nsHash Long value of the namespace hash
     * @return ConfNamespace object which pertains to the hash value, NULL if the namespace is not loaded
     */
    public static ConfNamespace getNamespace(long nsHash) {
        // Hits are cached, misses are not, so a namespace that appears later in the auto namespace
        // list can still be found.
        ConfNamespace ns = NS_HASH_TO_NS_OBJ.get(nsHash);
        if (ns == null) {
            for (ConfNamespace nsObj : Maapi.getAutoNsList()) {
                if (nsObj.hash() == nsHash) {
                    NS_HASH_TO_NS_OBJ.put(nsHash, nsObj);
                    ns = nsObj;
                    break;
                }
            }
        }
        return ns;
    }

    /**
     * Retrieves all of the list key namespace hash values from a list path.
     *
     * @param listPath List path to the list;
     *                  e.g. /ncs:devices/device (The key path "/ncs:devices/device{ce0}/sync-from" is acceptable)
     * @return Array of long values equal to the namespace hash of each list key
     * @see CSNode#getNSHash()
     */
    public static long[] getListKeysNamespaceHashes(String listPath) {
        String tagpath = NcsUtil.getTagpath(listPath);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            throw new SchemaException("Unable to retrieve schema node for tagpath: " + tagpath + ", is it a list?");
        }

        // Key order follows getKeys, so index i of the result matches key i of the list.
        List<MaapiSchemas.CSNode> keys = node.getKeys();
        if (keys == null || keys.size() == 0) {
            throw new SchemaException("Unable to retrieve keys for node: " + tagpath + ", is it a list?");
        }

        long[] nsHashes = new long[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            MaapiSchemas.CSNode key = keys.get(i);
            nsHashes[i] = key.getNSHash();
        }

        return nsHashes;
    }

    /**
     * Retrieves a list of schema nodes pertaining to list key nodes.
     *
     * @param listPath List path to the list;
     *                  e.g. /ncs:devices/device (The key path "/ncs:devices/device{ce0}/sync-from" is acceptable)
     * @return Array of CSNodes of all keys in a list
     * @see CSNode
     */
    public static MaapiSchemas.CSNode[] getListKeysSchemaNodes(String listPath) {
        String tagpath = NcsUtil.getTagpath(listPath);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            throw new SchemaException("Unable to retrieve schema node for tagpath: " + tagpath + ", is it a list?");
        }

        List<MaapiSchemas.CSNode> keys = node.getKeys();
        if (keys == null || keys.size() == 0) {
            throw new SchemaException("Unable to retrieve keys for node: " + tagpath + ", is it a list?");
        }

        return keys.toArray(new MaapiSchemas.CSNode[keys.size()]);
    }

    /**
     * Retrieves a list of all keys belonging to a key for a specified node.
     *
     * @param keypath Key path to a list-key node;
     *                  e.g. /ncs:devices/device{ce0}
     * @return List nodes for every key belonging to the node;
     *          NULL if the node or its keys do not exist
     */
    public static MaapiSchemas.CSNode[] getListKeys(String keypath) {
        String tagpath = NcsUtil.getTagpath(keypath);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            return null;
        }
        List<MaapiSchemas.CSNode> keys = node.getKeys();
        if (keys == null || keys.size() == 0) {
            return null;
        }
        return keys.toArray(new MaapiSchemas.CSNode[keys.size()]);
    }

    /**
     * Retrieves all of the list key tag hash values from a list path.
     *
     * @param listPath List path to the list;
     *                  e.g. /ncs:devices/device (The key path "/ncs:devices/device{ce0}/sync-from" is acceptable)
     * @return Array of long values equal to the tag hash of each list key
     * @see CSNode#getTagHash()
     */
    public static long[] getListKeysTagHashes(String listPath) {
        String tagpath = NcsUtil.getTagpath(listPath);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            throw new SchemaException("Unable to retrieve schema node for tagpath: " + tagpath + ", is it a list?");
        }

        List<MaapiSchemas.CSNode> keys = node.getKeys();
        if (keys == null || keys.size() == 0) {
            throw new SchemaException("Unable to retrieve keys for node: " + tagpath + ", is it a list?");
        }

        long[] tagHashes = new long[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            MaapiSchemas.CSNode key = keys.get(i);
            tagHashes[i] = key.getTagHash();
        }

        return tagHashes;
    }

    /**
     * The hash is narrowed to int, so only its low 32 bits are returned.
     */
    public static int getNamespaceHash(String path) {
        String tagpath = NcsUtil.getTagpath(path);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            throw new SchemaException("Unable to retrieve namespace hash for tagpath: " + tagpath);
        }

        return (int) node.getNSHash();
    }

    /**
     * The hash is narrowed to int, so only its low 32 bits are returned.
     */
    public static int getTagHash(String path) {
        String tagpath = NcsUtil.getTagpath(path);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            throw new SchemaException("Unable to retrieve tag hash for tagpath: " + tagpath);
        }

        return (int) node.getTagHash();
    }

    public static String getPrefix(String uri) {
        return getSchemas().findCSSchema(uri).getPrefix();
    }

    /**
     * Walks the whole subtree from parentTagpath and keys every node whose shallow type equals
     * nodeType by its tagpath.
     */
    public static Map<String, MaapiSchemas.CSNode> getSchemaNodeOfType(final String parentTagpath,
                                                                       final int nodeType) {
        MaapiSchemas.CSNode node = getSchemaNode(parentTagpath);
        Map<String, MaapiSchemas.CSNode> result = new HashMap<>();
        collectNodes(parentTagpath, node, nodeType, null, result);
        return result;
    }

    /**
     * Selection is left to the matcher; -1 turns the shallow type test off.
     */
    public static Map<String, MaapiSchemas.CSNode> getSchemaNodeOfType(final String parentTagpath,
                                                                       final NodeTypeMatcher matcher) {
        MaapiSchemas.CSNode node = getSchemaNode(parentTagpath);
        Map<String, MaapiSchemas.CSNode> result = new HashMap<>();
        collectNodes(parentTagpath, node, -1, matcher, result);
        return result;
    }

    /**
     * A node is added when its shallow type equals nodeType, or when the matcher accepts it; -1
     * means no type filter. Child tagpaths are built by appending "/" and the child tag.
     */
    private static void collectNodes(final String tagpath,
                                     final MaapiSchemas.CSNode node,
                                     final int nodeType,
                                     final NodeTypeMatcher matcher,
                                     final Map<String, MaapiSchemas.CSNode> result) {
        if (nodeType != -1 && node.getNodeInfo().getShallowType() == nodeType) {
            result.put(tagpath, node);
        } else if (matcher != null && matcher.match(new NodeInfo(node))) {
            result.put(tagpath, node);
        }
        List<MaapiSchemas.CSNode> childrenList = node.getChildren();
        if (childrenList == null) {
            return;
        }
        for (MaapiSchemas.CSNode child : childrenList) {
            collectNodes(tagpath + "/" + child.getTag(), child, nodeType, matcher, result);
        }
    }


    public interface NodeTypeMatcher {
        boolean match(final NodeInfo node);
    }

    /**
     * Retrieves a list node on a specified keypath.
     *
     * @param path Keypath to a list node;
     *              e.g. /ncs:devices/device{ce0}
     * @return List node of the keypath;
     *          NULL if non-existent
     * @see CSNode
     */
    public static MaapiSchemas.CSNode getSchemaNode(String path) {
        String tagpath = NcsUtil.getTagpath(path);
        MaapiSchemas.CSNode node = _getSchemaNode(tagpath);
        if (node == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to retrieve node for keypath: " + tagpath);
            }
            return null;
        }

        return node;
    }

    private static MaapiSchemas.CSNode _getSchemaNode(String tagpath) {
        // Empty paths and "/" have no schema node and are never looked up or cached.
        if (tagpath.length() <= 1) {
            return null;
        }
        MaapiSchemas.CSNode node = null;

        // A key mapped to null records an earlier miss; containsKey is needed because get alone
        // cannot tell a cached miss from an uncached path.
        if (TAGPATH_TO_NODE.containsKey(tagpath)) {
            node = TAGPATH_TO_NODE.get(tagpath);
            if (node == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to locate schema node for tagpath: " + tagpath);
                }
                return null;
            }
        }

        if (node == null) {
            MaapiSchemas maapiSchemas = getSchemas();
            // Find the prefix and then look it up
            int index = tagpath.lastIndexOf(':');
            if (index != -1) {
                String prefix = tagpath.substring(tagpath.lastIndexOf('/', index) + 1, index);
                MaapiSchemas.CSSchema schema = maapiSchemas.findCSSchemaByPrefix(prefix);
                // A prefix of no loaded schema leaves the lookup to the search of all schemas below.
                if (schema != null) {
                    try {
                        node = maapiSchemas.findCSNode(schema.getURI(), tagpath);
                        if (node != null) {
                            TAGPATH_TO_NODE.put(tagpath, node);
                        }
                    } catch (Throwable e) {
                        // A failed lookup is cached as null, so later calls for this tagpath return
                        // null at once instead of throwing again.
                        TAGPATH_TO_NODE.put(tagpath, null);
                        throw new SchemaException("Unable to locate schema node for tagpath: " + tagpath + " in schema: " +
                                schema.getURI(), e);
                    }
                }
            }
            // Iterate through all schemas and look for the node
            if (node == null) {
                Collection<MaapiSchemas.CSSchema> schemas = maapiSchemas.getLoadedSchemas();
                for (MaapiSchemas.CSSchema schema : schemas) {
                    try {
                        node = maapiSchemas.findCSNode(schema.getURI(), tagpath);
                        if (node != null) {
                            TAGPATH_TO_NODE.put(tagpath, node);
                            break;
                        }
                    } catch (Throwable e) {
                        // Any failure in one schema stops the whole search, so schemas later in
                        // the collection are not tried for this tagpath.
                        TAGPATH_TO_NODE.put(tagpath, null);
                        throw new SchemaException("Unable to locate schema node for tagpath: " + tagpath + " in schema: " +
                                schema.getURI(), e);
                    }
                }
            }
            // The schema node retrieval was unsuccessful
            if (node == null) {
                TAGPATH_TO_NODE.put(tagpath, null);
            }
        }
        return node;
    }

    /**
     * Retrieves a list node on a specified namespace hash and tag hash value.
     *
     * @param ns Long value of the namespace hash
     * @param tag Long value of the tag
     * @return List node of the namespace and tag hash;
     *          null if non-existent
     * @see CSNode#getNSHash()
     * @see CSNode#getTagHash()
     * @see CSNode
     */
    public static MaapiSchemas.CSNode getSchemaNode(long ns, long tag) {
        // Results are cached by the pair of namespace and tag hash, so equal pairs built
        // separately must compare equal; see CSNodeTagHash.
        CSNodeTagHash key = new CSNodeTagHash(ns, tag);
        MaapiSchemas.CSNode node = NS_TAG_TO_NODE.get(key);

        // Only found nodes are cached; a pair with no node is searched again on every call.
        if (node != null)
            return node;

        MaapiSchemas schemas = getSchemas();
        MaapiSchemas.CSSchema schema = schemas.findCSSchema(ns);
        MaapiSchemas.CSNode rootNode = schema.getRootNode();
        // The tag is searched depth first under every top-level node of the namespace's schema,
        // and the first match is returned, so a tag used at several depths resolves to whichever
        // match is reached first.
        List<MaapiSchemas.CSNode> siblings = rootNode.getSiblings();

        if (siblings != null) {
            for (MaapiSchemas.CSNode sibling : siblings) {
                node = _getSchemaNode(sibling, tag);
                if (node != null) {
                    NS_TAG_TO_NODE.put(key, node);
                    break;
                }
            }
        }

        return node;
    }

    /**
     * Direct children are checked before descending, so a match one level down is preferred over a
     * deeper one under an earlier child.
     */
    private static MaapiSchemas.CSNode _getSchemaNode(MaapiSchemas.CSNode parent, long tag) {
        MaapiSchemas.CSNode node = parent.getChild(tag);
        if (node != null) {
            return node;
        }

        List<MaapiSchemas.CSNode> children = parent.getChildren();
        if (children != null) {
            for (MaapiSchemas.CSNode child : children) {
                node = _getSchemaNode(child, tag);
                if (node != null) {
                    return node;
                }
            }
        }

        return null;
    }

    public static MaapiSchemas.CSType[] getUnionTypes(MaapiSchemas.CSNode node) {
        List<MaapiSchemas.CSType> typeList = new ArrayList<>();
        MaapiSchemas.CSType type = node.getNodeInfo().getType();
        // The loop walks up the type chain until a type carries an opaque value, so unions defined
        // through a derived type still list their member types.
        if (type != null && node.getNodeInfo().getShallowType() == 35) {
            Object opaque = null;
            while (opaque == null && type != null) {
                opaque = type.getOpaque();
                type = type.getParentType();
            }

            // Returns an empty array when no type in the chain holds an Object[] of member types.
            if (opaque instanceof Object[]) {
                for (Object unionType : (Object[]) opaque) {
                    typeList.add((MaapiSchemas.CSType) unionType);
                }
            }

            return typeList.toArray(new MaapiSchemas.CSType[typeList.size()]);
        }

        return new MaapiSchemas.CSType[0];
    }

    public static void main(String[] args) {
        String tagpath = "/ncs:devices/device/config/esc:SDN/AIP";
        // Find the prefix
        int index = tagpath.lastIndexOf(':');
        String prefix = tagpath.substring(tagpath.lastIndexOf('/', index) + 1, index);
        System.out.println(prefix);
    }

    public static ConfValue stringToValue(MaapiSchemas.CSType type, String str) {
        try {
            return getSchemas().stringToValue(type, str);
        } catch (MaapiException e) {
            throw new SchemaException("Unable to convert value: " + str + " to type: " + new ConfTypeDescriptor(type.getNativeType()).toString());
        }
    }

    public static String getEnumerationName(String path, ConfValue value) {
        if (!(value instanceof ConfEnumeration)) {
            throw new SchemaException("Value is not a ConfEnumeration");
        }

        return getEnumerationName(path, ((ConfEnumeration) value).getOrdinalValue());
    }

    /**
     * The path is used as a tagpath directly, not converted with NcsUtil.getTagpath, so keypath
     * predicates such as {ce0} are not removed here.
     */
    public static String getEnumerationName(String path, long ordinal) {
        MaapiSchemas.CSNode node = _getSchemaNode(path);
        if (node == null) {
            throw new SchemaException("Node on path: " + path + ", does not exist");
        }

        // 28 is the native type of enumerations
        if (node.getType().getNativeType() != 28) {
            throw new SchemaException("Node on path: " + path + ", is not an enumeration type");
        }

        // For enumeration nodes the opaque value holds the enum entries, one per name and value.
        MaapiSchemas.CSEnum[] vals = (MaapiSchemas.CSEnum[])node.getType().getOpaque();
        // Entries are compared by value, so with equal values the first name is returned.
        for (MaapiSchemas.CSEnum val : vals) {
            if (val.getValue() == ordinal) {
                return val.getName();
            }
        }

        throw new SchemaException("Value with ordinal: " + ordinal + ", does not exist in enum at path: " + path + ", valid values are: " + Arrays.toString(vals));
    }

    public static ConfEnumeration getEnumerationValue(String path, String enumerationName) {
        MaapiSchemas.CSNode node = _getSchemaNode(path);
        if (node == null) {
            throw new SchemaException("Node on path: " + path + ", does not exist");
        }

        // 28 is the native type of enumerations
        if (node.getType().getNativeType() != 28) {
            throw new SchemaException("Node on path: " + path + ", is not an enumeration type");
        }

        MaapiSchemas.CSEnum[] vals = (MaapiSchemas.CSEnum[]) node.getType().getOpaque();
        for (MaapiSchemas.CSEnum val : vals) {
            if (val.getName().equals(enumerationName)) {
                try {
                    // The enum value is narrowed to int for ConfEnumeration.
                    return new ConfEnumeration((int) val.getValue());
                } catch (ConfException ignore) {
                }
            }
        }

        throw new SchemaException("Value with name: " + enumerationName + ", does not exist in enum at path: " + path + ", valid values are: " + Arrays.toString(vals));
    }

    /**
     * A container counts as presence when its minimum occurrence is zero.
     */
    public static boolean isPresenceContainer(MaapiSchemas.CSNode node) {
        return node.isContainer() && node.getNodeInfo().getMinOccurs() == 0;
    }

    public static boolean isPresenceContainer(MaapiPath path) {
        return isPresenceContainer(path.getNode());
    }

    /**
     * Key for NS_TAG_TO_NODE; two keys are equal when both the namespace hash and the tag hash
     * match.
     */
    private static class CSNodeTagHash {
        private long ns;
        private long tag;
        private int hash = 0;

        public CSNodeTagHash(long ns, long tag) {
            this.ns = ns;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CSNodeTagHash that = (CSNodeTagHash) o;

            if (ns != that.ns) return false;
            return tag == that.tag;
        }

        @Override
        public int hashCode() {
            // The hash is cached after the first call; a pair whose hash is zero is recomputed
            // each time, with the same result.
            if (hash != 0) {
                return hash;
            }
            // Folds each long into an int in the same way as Long.hashCode, then combines the two
            // with 31.
            hash = (int) (ns ^ (ns >>> 32));
            hash = 31 * hash + (int) (tag ^ (tag >>> 32));
            return hash;
        }

    }
}
