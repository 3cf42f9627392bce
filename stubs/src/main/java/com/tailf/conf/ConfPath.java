/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import com.tailf.maapi.MaapiSchemas;
import com.tailf.maapi.MaapiSchemas.CSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A keypath: tags and keys, held leaf first. Keypath text ({@code /ncs:devices/device{a}/address},
 * with {@code %s}, {@code %d}, {@code %x} args) is resolved step by step through the schema, and key
 * values are typed from it.
 */
public class ConfPath {

    private final ConfObject[] kp;

    public ConfPath(ConfObject[] kp) {
        this.kp = kp;
    }

    public ConfPath(String fmt, Object... args) throws ConfException {
        this.kp = parse(format(fmt, args));
    }

    public ConfObject[] getKP() throws ConfException {
        return kp;
    }

    /** The schema nodes of the tags, root first (one per tag, keys left out). */
    public List<CSNode> nodes() throws ConfException {
        List<CSNode> nodes = new ArrayList<>();
        CSNode node = null;
        for (int i = kp.length - 1; i >= 0; i--) {
            if (kp[i] instanceof ConfTag) {
                ConfTag tag = (ConfTag) kp[i];
                node = node == null ? MaapiSchemas.getInstance().findTop(tag.getPrefix(), tag.getTag())
                        : node.getChild(tag.getTagHash());
                if (node == null) {
                    throw new ConfException(ErrorCode.ERR_BADPATH, "Bad path element " + tag);
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** Fills a keypath format: inside braces each value is quoted where it needs it. */
    static String format(String fmt, Object... args) {
        StringBuilder b = new StringBuilder();
        int arg = 0;
        boolean inKey = false;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c == '%' && i + 1 < fmt.length()) {
                char f = fmt.charAt(++i);
                if (f == '%') {
                    b.append('%');
                    continue;
                }
                Object value = args[arg++];
                if (value instanceof ConfKey) {
                    String key = value.toString();
                    b.append(inKey ? key.substring(1, key.length() - 1) : key);
                } else {
                    b.append(inKey ? ConfKey.quote(String.valueOf(value)) : String.valueOf(value));
                }
                continue;
            }
            if (c == '{') {
                inKey = true;
            } else if (c == '}') {
                inKey = false;
            }
            b.append(c);
        }
        return b.toString();
    }

    private static ConfObject[] parse(String path) throws ConfException {
        List<ConfObject> parts = new ArrayList<>();
        CSNode node = null;
        int i = 0;
        while (i < path.length()) {
            if (path.charAt(i) == '/') {
                i++;
                continue;
            }
            int end = i;
            while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '{') {
                end++;
            }
            String step = path.substring(i, end);
            int colon = step.indexOf(':');
            String name = step.substring(colon + 1);
            String prefix = colon < 0 ? null : step.substring(0, colon);
            node = node == null ? MaapiSchemas.getInstance().findTop(prefix, name) : node.getChild(name);
            if (node == null || (prefix != null && !prefix.equals(node.getSchemaPrefix()))) {
                throw new ConfException(ErrorCode.ERR_BADPATH, "Bad path element '" + step + "' in " + path);
            }
            parts.add(0, new ConfTag(ConfNamespace.findNamespaceFromHash(node.getNSHash()), (int) node.getTagHash()));
            i = end;
            if (i < path.length() && path.charAt(i) == '{') {
                List<String> values = new ArrayList<>();
                i = readKeys(path, i + 1, values);
                if (!node.isList() || values.size() != node.getKeys().size()) {
                    throw new ConfException(ErrorCode.ERR_BADPATH, "Bad keys for '" + step + "' in " + path);
                }
                ConfObject[] key = new ConfObject[values.size()];
                for (int k = 0; k < key.length; k++) {
                    key[k] = MaapiSchemas.getInstance().stringToValue(node.getKey(k).getType(), values.get(k));
                }
                parts.add(0, new ConfKey(key));
            }
        }
        return parts.toArray(new ConfObject[0]);
    }

    /** Reads space separated, optionally double-quoted key values up to the closing brace. */
    private static int readKeys(String path, int i, List<String> values) throws ConfException {
        StringBuilder value = null;
        boolean quoted = false;
        for (; i < path.length(); i++) {
            char c = path.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < path.length()) {
                    value.append(path.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                value = value == null ? new StringBuilder() : value;
            } else if (c == ' ' || c == '}') {
                if (value != null) {
                    values.add(value.toString());
                    value = null;
                }
                if (c == '}') {
                    return i + 1;
                }
            } else {
                value = value == null ? new StringBuilder() : value;
                value.append(c);
            }
        }
        throw new ConfException(ErrorCode.ERR_BADPATH, "Unterminated key in " + path);
    }

    @Override
    public String toString() {
        return Conf.kpToString(kp);
    }

    /** The XPath of the keypath: keys become predicates on the key leaves. */
    public String toXPathString() throws ConfException {
        List<CSNode> nodes = nodes();
        StringBuilder b = new StringBuilder();
        String lastPrefix = null;
        int tags = 0;
        for (int i = kp.length - 1; i >= 0; i--) {
            if (kp[i] instanceof ConfTag) {
                lastPrefix = Conf.appendTag(b, (ConfTag) kp[i], lastPrefix);
                tags++;
            } else {
                CSNode list = nodes.get(tags - 1);
                ConfObject[] values = ((ConfKey) kp[i]).elements();
                for (int k = 0; k < values.length; k++) {
                    b.append('[').append(list.getKey(k).getTag()).append("='")
                            .append(MaapiSchemas.valueToString(list.getKey(k).getType(), (ConfValue) values[k])).append("']");
                }
            }
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfPath && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
