/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfUInt64;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ErrorCode;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The loaded schema: every classpath resource named {@code ncs-schema.xml}, one
 * {@code <module prefix namespace hash>} per namespace with its nodes nested (see STANDIN.md).
 * Loaded once per JVM.
 */
public class MaapiSchemas {

    public static final int C_BUF = 5;
    public static final int C_UINT32 = 14;
    public static final int C_UINT64 = 15;
    public static final int C_EMPTY = 16;
    public static final int C_ENUMERATION = 28;
    public static final int C_UNION = 35;

    private static final Map<String, Integer> NAME_TO_HASH = new HashMap<>();
    private static final Map<Integer, String> HASH_TO_NAME = new HashMap<>();
    private static MaapiSchemas instance;

    private final List<CSSchema> schemas = new ArrayList<>();
    private final List<CSNode> leafrefs = new ArrayList<>();

    /** The schema of this JVM, loaded on first use. */
    public static synchronized MaapiSchemas getInstance() {
        if (instance == null) {
            // The schema here comes from classpath files, not from the host over the socket. Later
            // calls return the same instance even if the files change.
            instance = new MaapiSchemas();
            instance.load();
        }
        return instance;
    }

    /** The tag name of a tag hash (one name, one hash, in every module). */
    public static synchronized String tagName(int hash) {
        getInstance();
        return HASH_TO_NAME.get(hash);
    }

    private static synchronized int tagHash(String name) {
        Integer hash = NAME_TO_HASH.get(name);
        if (hash == null) {
            // A tag with no hash in the schema files gets its Java string hash with the sign bit
            // cleared, not the host's hash for that name. Once a name is stored, it keeps that
            // hash for the life of the JVM.
            hash = name.hashCode() & 0x7fffffff;
            NAME_TO_HASH.put(name, hash);
            HASH_TO_NAME.put(hash, name);
        }
        return hash;
    }

    private void load() {
        try {
            List<Element> modules = new ArrayList<>();
            Enumeration<URL> urls = MaapiSchemas.class.getClassLoader().getResources("ncs-schema.xml");
            for (URL url : Collections.list(urls)) {
                try (InputStream in = url.openStream()) {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                    modules.addAll(elements(doc.getDocumentElement(), "module"));
                }
            }
            // Fixed hashes first, so that every node with that name gets the same one.
            for (Element module : modules) {
                NodeList all = module.getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Element e = (Element) all.item(i);
                    if (e.hasAttribute("hash") && e.hasAttribute("name")) {
                        int hash = Integer.parseInt(e.getAttribute("hash"));
                        NAME_TO_HASH.put(e.getAttribute("name"), hash);
                        HASH_TO_NAME.put(hash, e.getAttribute("name"));
                    }
                }
            }
            for (Element module : modules) {
                String uri = module.getAttribute("namespace");
                // A module without a hash attribute gets the masked Java string hash of its
                // namespace URI, which is not the value the host would report.
                int hash = module.hasAttribute("hash") ? Integer.parseInt(module.getAttribute("hash"))
                        : uri.hashCode() & 0x7fffffff;
                CSSchema schema = new CSSchema(new ConfNamespace(module.getAttribute("prefix"), uri, hash));
                schemas.add(schema);
                for (Element child : elements(module, null)) {
                    CSNode node = build(schema, null, child, true);
                    if (node != null) {
                        schema.topNodes.add(node);
                    }
                }
            }
            for (CSNode node : leafrefs) {
                node.type.target = findNode(node.type.leafrefPath, node);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the schema", e);
        }
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Builds a node and adds it to its parent; choices add their cases' nodes to the parent. */
    private CSNode build(CSSchema schema, CSNode parent, Element e, boolean config) {
        String kind = e.getNodeName();
        if (kind.equals("type") || kind.equals("enum")) {
            return null;
        }
        CSNode node = new CSNode(schema, parent, kind, e.getAttribute("name"));
        node.config = config && !"false".equals(e.getAttribute("config"));
        node.presence = "true".equals(e.getAttribute("presence"));
        if (kind.equals("leaf") || kind.equals("leaf-list")) {
            node.type = type(e);
            if (node.type.leafrefPath != null) {
                leafrefs.add(node);
            }
            if (e.hasAttribute("default")) {
                node.defaultValue = e.getAttribute("default");
            }
        }
        if (kind.equals("choice")) {
            CSChoice choice = new CSChoice(node.tag);
            if (parent != null) {
                parent.choices.add(choice);
            }
            for (Element c : elements(e, "case")) {
                CSNode caseNode = new CSNode(schema, parent, "case", c.getAttribute("name"));
                choice.cases.add(caseNode);
                for (Element child : elements(c, null)) {
                    CSNode data = build(schema, caseNode, child, node.config);
                    if (data != null && parent != null) {
                        parent.children.add(data);
                        caseNode.children.add(data);
                    }
                }
            }
            return null;
        }
        for (Element child : elements(e, null)) {
            CSNode data = build(schema, node, child, node.config);
            if (data != null) {
                node.children.add(data);
            }
        }
        if (kind.equals("list") && e.hasAttribute("key")) {
            for (String key : e.getAttribute("key").trim().split("\\s+")) {
                node.keys.add(node.getChild(key));
            }
        }
        return node;
    }

    private static CSType type(Element e) {
        String name = e.hasAttribute("type") ? e.getAttribute("type") : e.getAttribute("name");
        CSType type = new CSType(name);
        switch (name) {
        case "string":
            type.nativeType = C_BUF;
            break;
        case "uint32":
            type.nativeType = C_UINT32;
            break;
        case "uint64":
            type.nativeType = C_UINT64;
            break;
        case "empty":
            type.nativeType = C_EMPTY;
            break;
        case "enumeration":
            type.nativeType = C_ENUMERATION;
            List<Element> enums = elements(e, "enum");
            CSEnum[] values = new CSEnum[enums.size()];
            for (int i = 0; i < values.length; i++) {
                Element en = enums.get(i);
                values[i] = new CSEnum(en.getAttribute("name"),
                        en.hasAttribute("value") ? Long.parseLong(en.getAttribute("value")) : i);
            }
            type.opaque = values;
            break;
        case "union":
            type.nativeType = C_UNION;
            List<Element> members = elements(e, "type");
            Object[] types = new Object[members.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = type(members.get(i));
            }
            type.opaque = types;
            break;
        case "leafref":
            type.nativeType = C_BUF;
            type.leafrefPath = e.getAttribute("path");
            break;
        // Only the six type names above are known here. Any other YANG type, including a typedef
        // name, throws, and load turns that into an IllegalStateException, so no schema is loaded.
        default:
            throw new IllegalArgumentException("Unknown type in schema: " + name);
        }
        return type;
    }

    /** Resolves a leafref path, absolute (with or without prefixes) or relative to the node. */
    private CSNode findNode(String path, CSNode from) {
        CSNode node = path.startsWith("/") ? null : from;
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals(".")) {
                continue;
            }
            String name = step.substring(step.indexOf(':') + 1);
            String prefix = step.indexOf(':') < 0 ? null : step.substring(0, step.indexOf(':'));
            if (name.equals("..")) {
                node = node.getDataParent();
            } else {
                node = node == null ? findTop(prefix, name) : node.getChild(name);
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** A top level node, in the module of the prefix or, without a prefix, in any module. */
    public CSNode findTop(String prefix, String name) {
        for (CSSchema schema : schemas) {
            if (prefix == null || schema.getPrefix().equals(prefix)) {
                for (CSNode node : schema.topNodes) {
                    if (node.tag.equals(name)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    public CSSchema findCSSchema(String uri) {
        for (CSSchema schema : schemas) {
            if (schema.getURI().equals(uri)) {
                return schema;
            }
        }
        return null;
    }

    public CSSchema findCSSchema(long hash) {
        for (CSSchema schema : schemas) {
            if (schema.ns.hash() == hash) {
                return schema;
            }
        }
        return null;
    }

    public CSSchema findCSSchemaByPrefix(String prefix) {
        for (CSSchema schema : schemas) {
            if (schema.getPrefix().equals(prefix)) {
                return schema;
            }
        }
        return null;
    }

    /** The node of a tagpath whose top element is in the namespace uri, or null. */
    public CSNode findCSNode(String uri, String tagpath) {
        CSSchema schema = findCSSchema(uri);
        if (schema == null) {
            return null;
        }
        CSNode node = findNode(tagpath.startsWith("/") ? tagpath : "/" + tagpath, null);
        if (node == null || node.getTop().schema != schema) {
            return null;
        }
        return node;
    }

    public Collection<CSSchema> getLoadedSchemas() {
        return Collections.unmodifiableList(schemas);
    }

    /** The value of a string in the type, as the store reads it. */
    public ConfValue stringToValue(CSType type, String str) throws MaapiException {
        try {
            switch (type.nativeType) {
            case C_UINT32:
                long l = Long.parseLong(str);
                if (l < 0 || l > 0xffffffffL) {
                    break;
                }
                return new ConfUInt32(l);
            case C_UINT64:
                BigInteger b = new BigInteger(str);
                if (b.signum() < 0 || b.bitLength() > 64) {
                    break;
                }
                return new ConfUInt64(b);
            case C_ENUMERATION:
                for (CSEnum e : (CSEnum[]) type.opaque) {
                    if (e.name.equals(str) || String.valueOf(e.value).equals(str)) {
                        ConfEnumeration value = new ConfEnumeration((int) e.value);
                        value.setCSType(type);
                        return value;
                    }
                }
                break;
            case C_UNION:
                for (Object member : (Object[]) type.opaque) {
                    try {
                        return stringToValue((CSType) member, str);
                    } catch (MaapiException next) {
                        // try the next member type
                    }
                }
                break;
            case C_EMPTY:
                if (str.isEmpty()) {
                    return new ConfBuf("");
                }
                break;
            default:
                if (type.target != null) {
                    return stringToValue(type.target.type, str);
                }
                return new ConfBuf(str);
            }
        } catch (NumberFormatException | ConfException e) {
            // refused below
        }
        throw new MaapiException(ErrorCode.ERR_BAD_TYPE, "Bad value '" + str + "' for type " + type.name);
    }

    /** The schema string of a value in the type: enum labels for enumerations. */
    public static String valueToString(CSType type, ConfValue value) {
        if (value instanceof ConfEnumeration && type != null) {
            CSType t = type.target != null ? type.target.type : type;
            List<CSType> candidates = new ArrayList<>();
            candidates.add(t);
            if (t.nativeType == C_UNION) {
                for (Object member : (Object[]) t.opaque) {
                    candidates.add((CSType) member);
                }
            }
            for (CSType c : candidates) {
                if (c.nativeType == C_ENUMERATION) {
                    for (CSEnum e : (CSEnum[]) c.opaque) {
                        if (e.value == ((ConfEnumeration) value).getOrdinalValue()) {
                            return e.name;
                        }
                    }
                }
            }
        }
        if (value instanceof ConfEnumeration) {
            return Integer.toString(((ConfEnumeration) value).getOrdinalValue());
        }
        return value.toString();
    }

    /** A module. */
    public static class CSSchema {
        private final ConfNamespace ns;
        final List<CSNode> topNodes = new ArrayList<>();

        CSSchema(ConfNamespace ns) {
            this.ns = ns;
        }

        public String getPrefix() {
            return ns.prefix();
        }

        public String getURI() {
            return ns.uri();
        }

        public ConfNamespace getNamespace() {
            return ns;
        }

        /** The first top level node; its siblings are all top level nodes. */
        public CSNode getRootNode() {
            return topNodes.isEmpty() ? null : topNodes.get(0);
        }

        @Override
        public String toString() {
            return ns.toString();
        }
    }

    /** A schema node: container, list, leaf, leaf-list, case or action. */
    public static class CSNode {
        final CSSchema schema;
        private final CSNode parent;
        private final String kind;
        final String tag;
        private final int tagHash;
        boolean config;
        boolean presence;
        CSType type;
        String defaultValue;
        final List<CSNode> children = new ArrayList<>();
        final List<CSNode> keys = new ArrayList<>();
        final List<CSChoice> choices = new ArrayList<>();

        CSNode(CSSchema schema, CSNode parent, String kind, String tag) {
            this.schema = schema;
            this.parent = parent;
            this.kind = kind;
            this.tag = tag;
            this.tagHash = tagHash(tag);
        }

        public List<CSNode> getKeys() {
            return keys;
        }

        public CSNode getKey(int i) {
            return keys.get(i);
        }

        public String getTag() {
            return tag;
        }

        public String getNS() {
            return schema.getURI();
        }

        public String getSchemaPrefix() {
            return schema.getPrefix();
        }

        public long getNSHash() {
            return schema.ns.hash();
        }

        public long getTagHash() {
            return tagHash;
        }

        public CSType getType() {
            return type;
        }

        public ConfValue getDefval() {
            try {
                return defaultValue == null ? null : getInstance().stringToValue(type, defaultValue);
            } catch (MaapiException e) {
                return null;
            }
        }

        public CSNodeInfo getNodeInfo() {
            return new CSNodeInfo(this);
        }

        public List<CSNode> getChildren() {
            return children;
        }

        /** The data child of a tag hash (through choices and cases), or null. */
        public CSNode getChild(long tagHash) {
            for (CSNode child : children) {
                if (child.tagHash == tagHash) {
                    return child;
                }
            }
            return null;
        }

        /** The data child of a name, or null. */
        public CSNode getChild(String name) {
            return getChild(tagHash(name));
        }

        /** The nodes on this node's level: the module's top nodes or the parent's children. */
        public List<CSNode> getSiblings() {
            CSNode dataParent = getDataParent();
            return dataParent == null ? schema.topNodes : dataParent.children;
        }

        /** The schema parent; for a node inside a case, the case. */
        public CSNode getParentNode() {
            return parent;
        }

        /** The data parent, past any case. */
        public CSNode getDataParent() {
            CSNode p = parent;
            while (p != null && p.isCase()) {
                p = p.parent;
            }
            return p;
        }

        CSNode getTop() {
            CSNode top = this;
            while (top.getDataParent() != null) {
                top = top.getDataParent();
            }
            return top;
        }

        public List<CSChoice> getChoices() {
            return choices;
        }

        public boolean isList() {
            return kind.equals("list");
        }

        public boolean isContainer() {
            return kind.equals("container");
        }

        public boolean isLeaf() {
            return kind.equals("leaf");
        }

        public boolean isLeafList() {
            return kind.equals("leaf-list");
        }

        public boolean isEmptyLeaf() {
            return isLeaf() && type.nativeType == C_EMPTY;
        }

        public boolean isAction() {
            return kind.equals("action");
        }

        public boolean isCase() {
            return kind.equals("case");
        }

        public boolean isWritable() {
            return config && !isAction() && !isInAction();
        }

        public boolean isOper() {
            return !config;
        }

        /** A presence container, which exists only where it is created. */
        public boolean isPresence() {
            return presence;
        }

        private boolean isInAction() {
            for (CSNode p = parent; p != null; p = p.parent) {
                if (p.isAction()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return kind + " " + schema.getPrefix() + ":" + tag;
        }
    }

    /** What a node's info tells: its shallow type, type and min-occurs. */
    public static class CSNodeInfo {
        private final CSNode node;

        CSNodeInfo(CSNode node) {
            this.node = node;
        }

        public int getShallowType() {
            return node.type == null ? 0 : node.type.nativeType;
        }

        public CSType getType() {
            return node.type;
        }

        public int getMinOccurs() {
            // The schema files' mandatory and min-elements are not read. So only non-presence
            // containers report 1, and every leaf, leaf-list and list reports 0 here.
            return node.isContainer() && !node.presence ? 1 : 0;
        }
    }

    /** A type: its native type, and the enums or member types it holds. */
    public static class CSType {
        final String name;
        int nativeType;
        Object opaque;
        String leafrefPath;
        CSNode target;

        CSType(String name) {
            this.name = name;
        }

        public int getNativeType() {
            return target != null ? target.type.getNativeType() : nativeType;
        }

        public Object getOpaque() {
            return target != null ? target.type.getOpaque() : opaque;
        }

        public CSType getParentType() {
            // This is always null here. No typedef chain is kept, so a type never reports a type
            // it derives from.
            return null;
        }

        /** The leaf a leafref type points at, or null. */
        public CSNode getLeafrefTarget() {
            return target;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** One name and value of an enumeration. */
    public static class CSEnum {
        private final String name;
        private final long value;

        CSEnum(String name, long value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "(" + value + ")";
        }
    }

    /** A choice and its cases. */
    public static class CSChoice {
        private final String tag;
        final List<CSNode> cases = new ArrayList<>();

        CSChoice(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public List<CSNode> getCases() {
            return cases;
        }
    }
}
