package se.mivinia.common.nso.path;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.maapi.MaapiSchemas;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.schema.SchemaUtil;

/**
 * A maapi/cdb level path, resolving a full path into a list of elements and keys within those.
 * <p/>
 * NOTE: MaapiPath is not thread safe, do not share instances or resolved arrays.
 */
public class MaapiPath {

    /**
     * Shared by every instance; schema lookups that fail are reported here as warnings rather than
     * thrown.
     */
    private static final Logger logger = Logger.getLogger(MaapiPath.class);

    protected String element;
    protected ConfKey key;

    protected String tagPath;
    protected String keyPath;
    protected String templatePath;
    protected ConfPath confPath;

    /**
     * Cached keypath in reverse order, filled on the first asKP call and returned as the same
     * array afterwards, so callers must not modify it.
     */
    protected ConfObject[] kp;

    protected MaapiPath parent;
    protected List<MaapiPath> children = new ArrayList<MaapiPath>();

    /**
     * Schema node looked up from the tag path at construction; may be null when the schema has no
     * such path, which turns off the list checks below.
     */
    protected MaapiSchemas.CSNode node;

    /**
     * Simply create a new bean instance.
     */
    protected MaapiPath(boolean root, String prefix, String element) {
        // Builds the element name, for example root true, prefix "ns", element "devices" gives
        // "/ns:devices".
        StringBuilder b = new StringBuilder();
        if (root) b.append('/');
        if (prefix != null) b.append(prefix).append(':');
        if (element != null) b.append(element);

        // Checked after the builder so that a root with neither prefix nor element, which would be
        // just "/", is refused.
        if (prefix == null && element == null)
            throw new IllegalArgumentException("Cannot create a non valid path");

        this.element = b.toString();
        // Must run after element is set, because the schema lookup uses the tag path built from
        // it.
        setNodeType();
    }

    /**
     * A child with no element name; createChild uses it for a list entry, whose key is set after
     * construction.
     */
    protected MaapiPath(MaapiPath parent) {
        this.parent = parent;
        setNodeType();
    }

    protected MaapiPath(MaapiPath parent, String element) {
        this.parent = parent;
        this.element = element;
        setNodeType();
    }

    protected MaapiPath(MaapiPath parent, String prefix, String element) {
        this.parent = parent;

        StringBuilder b = new StringBuilder();
        // Only a child of an empty path gets the leading '/', so a path started with goEmpty still
        // begins at the root.
        if (this.parent != null && this.parent.isEmpty()) b.append('/');
        this.element = b.append(prefix).append(':').append(element).toString();
        setNodeType();
    }

    protected MaapiPath() {
    }

    public static MaapiPath goEmpty() {
        return new MaapiPath();
    }

    /**
     * Gets the first path entry in the path, this is the top level container and prefix.
     *
     * @param root    if this path entry should start with a '/'.
     * @param prefix  the name space prefix, may be null.
     * @param element must be present.
     * @return a new bean instance.
     */
    public static MaapiPath goAs(Boolean root, String prefix, String element) {
        // Unboxed here, so a null root throws a NullPointerException.
        return new MaapiPath(root, prefix, element);
    }

    /**
     * Gets the first path entry in the path, this is the top level container and prefix.
     *
     * @param prefix  the name space prefix, may be null.
     * @param element must be present.
     * @return a new bean instance.
     */
    public static MaapiPath goAs(String prefix, String element) {
        return new MaapiPath(true, prefix, element);
    }

    public static String staticRootTag(String prefix, String... args) {
        StringBuilder b = new StringBuilder();
        // The first argument gets the prefix and a leading '/'; an empty args array throws
        // ArrayIndexOutOfBoundsException. For example ("ns", "a", "b") gives "/ns:a/b".
        b.append('/').append(prefix).append(':').append(args[0]);
        for (int i = 1; i < args.length; i++) {
            b.append('/');
            b.append(args[i]);
        }
        return b.toString();
    }

    public static String staticTag(String... args) {
        StringBuilder b = new StringBuilder();
        // Joins with '/' and adds no leading slash; no arguments gives an empty string.
        for (int i = 0; i < args.length; i++) {
            if (i != 0)
                b.append('/');
            b.append(args[i]);
        }
        return b.toString();
    }

    /**
     * A factory method that resolves a XML path.
     *
     * @param path instance to resolve.
     * @return a newly created instance.
     */
    public static MaapiPath fromPath(ConfPath path) {
        return fromPath(MaapiPath.class, path);
    }

    /**
     * A convenience factory method that resolves a XML path as entities.
     *
     * @param parts to resolve into a path.
     * @return a newly created instance.
     */
    public static MaapiPath fromPath(ConfObject[] parts) {
        return fromPath(MaapiPath.class, parts);
    }

    /**
     * A factory method that resolves a keypath string.
     *
     * @param keypath the keypath to resolve.
     * @return a newly created instance.
     */
    public static MaapiPath fromPath(String keypath) {
        return fromPath(MaapiPath.class, keypath);
    }

    /**
     * A factory method that resolves a XML path.
     *
     * @param type the type to create an instance from.
     * @param path instance to resolve.
     * @return a newly created instance.
     */
    @SuppressWarnings("unchecked")
    protected static MaapiPath fromPath(Class<? extends MaapiPath> type, ConfPath path) {
        try {
            return fromPath(type, path.getKP());
        } catch (ConfException e) {
            throw new MaapiPathException("Unable to handle ConfPath", e);
        }
    }

    /**
     * A factory method that resolves a XML path as entities.
     *
     * @param type  the type to create an instance from, must have a
     *              (boolean, String, String) constructor.
     * @param parts to resolve into a path.
     * @return a newly created instance.
     */
    @SuppressWarnings("unchecked")
    protected static MaapiPath fromPath(Class<? extends MaapiPath> type, ConfObject[] parts) {
        MaapiPath parent = null;
        String lastPrefix = "";

        // ConfPath holds the parts in reverse order so we need to iterate backwards.
        for (int i = parts.length - 1; i >= 0; i--) {
            ConfObject part = parts[i];
            if (part instanceof ConfKey) {
                ConfKey key = (ConfKey) part;
                if (parent == null) {
                    // Should not happen, not valid.
                    throw new MaapiPathException("The keypath can not start with a list entry, please start at the top container.");
                }
                parent = parent.elem(key);
            } else if (part instanceof ConfTag) {
                ConfTag tag = (ConfTag) part;

                String newPrefix = null;
                // The prefix simply means a name space so we reuse.
                if (!lastPrefix.equals(tag.getPrefix())) {
                    newPrefix = tag.getPrefix();
                    lastPrefix = newPrefix;
                }

                if (parent == null) {
                    // Created through reflection so that subclasses keep their own type for the
                    // whole chain.
                    parent = newInstance(type, new Class[]{boolean.class, String.class, String.class}, new Object[]{true, newPrefix, tag.getTag()});
                } else {
                    // When the prefix has not changed the element is added without a prefix, as
                    // fromPath(String) does.
                    parent = (newPrefix != null) ? parent.go(newPrefix, tag.getTag()) : parent.go(tag.getTag());
                }
            }
        }

        // Null when parts is empty or holds neither tags nor keys.
        return parent;
    }

    /**
     * A factory method that resolves a keypath string.
     *
     * @param type    the type to create an instance from, must have a
     *                (MaapiPath, String) constructor.
     * @param keypath the keypath to resolve.
     * @return a newly created instance.
     */
    @SuppressWarnings("unchecked")
    protected static MaapiPath fromPath(Class<? extends MaapiPath> type, String keypath) {
        // An empty keypath gives an empty path, the same as goEmpty but of the requested type.
        if (keypath.length() == 0) return newInstance(type);

        MaapiPath parent;
        String[] elems = NcsUtil.splitKeypath(keypath);
        int offset = 1;
        // A leading '/' makes the first split entry empty, so the real first element is at index 1
        // and the loop starts at 2.
        if (elems[0].length() == 0) {
            String elem = elems[1];
            offset = 2;
            // Starts with list element.
            if (elem.endsWith("}")) {
                int keyStart = elem.indexOf('{');
                parent = newInstance(type, new Class[]{MaapiPath.class, String.class}, new Object[]{null, '/' + elem.substring(0, keyStart)});
                parent = parent.elem(NcsUtil.getKeysFromString(elem.substring(keyStart + 1, elem.length() - 1)));
            } else {
                parent = newInstance(type, new Class[]{MaapiPath.class, String.class}, new Object[]{null, '/' + elem});
            }
        } else {
            parent = newInstance(type, new Class[]{MaapiPath.class, String.class}, new Object[]{null, elems[0]});
        }

        for (int i = offset; i < elems.length; i++) {
            String elem = elems[i];
            if (elem.endsWith("}")) {
                int keyStart = elem.indexOf('{');
                // The key is attached only after going to the list node, because elem is only
                // allowed on a list that has no key yet.
                parent = parent.go(elem.substring(0, keyStart));
                parent = parent.elem(NcsUtil.getKeysFromString(elem.substring(keyStart + 1, elem.length() - 1)));
            } else {
                parent = parent.go(elem);
            }
        }
        return parent;
    }

    protected static MaapiPath newInstance(Class type) {
        return newInstance(type, new Class[0], new Object[0]);
    }

    protected static MaapiPath newInstance(Class type, Class[] argTypes, Object[] argValues) {
        try {
            Constructor declaredConstructor = type.getDeclaredConstructor(argTypes);
            // Needed because the constructors are protected, or belong to subclasses that may hide
            // them.
            declaredConstructor.setAccessible(true);

            return (MaapiPath) declaredConstructor.newInstance(argValues);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // The cause is logged here because the exception thrown below does not carry it.
            logger.error("Unable to create type: " + type.getSimpleName() + " using types: " + Arrays.toString(argTypes) + " and values: " + Arrays.toString(argValues), e);
            throw new MaapiPathException("Unable to create type: " + type.getSimpleName() + " using types: " + Arrays.toString(argTypes) + " and values: " + Arrays.toString(argValues));
        }
    }

    protected void setNodeType() {
        String tagPath = asTag();
        // Looked up on every construction, so building a path costs one schema lookup per element.
        node = SchemaUtil.getSchemaNode(tagPath);

        if (node == null)
            logger.warn("Potential bug: Unable to locate schema node for path: " + tagPath);
    }

    private MaapiPath createChild(MaapiPath parent) {
        return createChild(parent, null, null);
    }

    private MaapiPath createChild(MaapiPath parent, String element) {
        return createChild(parent, null, element);
    }

    private MaapiPath createChild(MaapiPath parent, String prefix, String element) {
        try {
            // A child without a name is a list element of the parent.
            if (parent != null && prefix == null && element == null) {
                // getClass() is used so that children have the same subclass as this path; each
                // subclass needs matching constructors.
                Constructor<? extends MaapiPath> constructor = getClass().getDeclaredConstructor(MaapiPath.class);
                return constructor.newInstance(parent);
            } else if (prefix != null) {
                Constructor<? extends MaapiPath> constructor = getClass().getDeclaredConstructor(MaapiPath.class, String.class, String.class);
                return constructor.newInstance(parent, prefix, element);
            } else {
                Constructor<? extends MaapiPath> constructor = getClass().getDeclaredConstructor(MaapiPath.class, String.class);
                return constructor.newInstance(parent, element);
            }
        } catch (Exception e) {
            throw new MaapiPathException("Unable to create instance of type: " + getClass().getSimpleName() + " args: " + Arrays.asList(parent, prefix, element));
        }
    }

    /**
     * Goes to a child container of the current position in the path.
     *
     * @param element the element name (must not include a prefix).
     * @return an entity at the entry name.
     */
    public MaapiPath go(String element) {
        // Going on from a list node needs a key first; a keyed list entry is allowed to go on.
        if (isList())
            throw new IllegalStateException("You can not 'go' beyond a list, use 'elem' to create a list element: " + asKeyPath());
        // An existing child with the same name is reused, so repeated go calls return the same
        // instance and do not add children.
        MaapiPath child = getChild(element);
        if (child == null) {
            child = createChild(this, element);
            children.add(child);
        }
        return child;
    }

    /**
     * Goes to a child container of the current position in the path.
     *
     * @param prefix  the name space prefix, may be null.
     * @param element the element name.
     * @return an entity at the entry name.
     */
    public MaapiPath go(String prefix, String element) {
        if (isList())
            throw new IllegalStateException("You can not 'go' beyond a list, use 'elem' to create a list element: " + asKeyPath());
        // This has to be built the same way as the constructor builds the name, or getChild would
        // never find the child and duplicates would be added: the new child's parent is this node.
        String elem = (isEmpty() ? '/' : "") + prefix + ':' + element;

        MaapiPath child = getChild(elem);
        if (child == null) {
            child = createChild(this, prefix, element);
            children.add(child);
        }
        return child;
    }

    protected MaapiPath getChild(String element) {
        for (MaapiPath child : children) {
            if (child.element.equals(element))
                return child;
        }
        return null;
    }

    protected MaapiPath getChild(ConfKey key) {
        for (MaapiPath child : children) {
            // Children made by go have no key, so a list node must only hold keyed children or
            // this throws a NullPointerException.
            if (child.key.equals(key))
                return child;
        }
        return null;
    }

    public boolean contains(String element) {
        MaapiPath child = getChild(element);
        return child != null;
    }

    public boolean contains(String namespace, String element) {
        MaapiPath child = getChild(namespace + ':' + element);
        return child != null;
    }

    /**
     * Adds the keys for a list element, with the given string key values. The number
     * of keys needs to precisely match the number of key arguments that is needed.
     *
     * @param keys the string keys.
     * @return a map entry item.
     */
    public MaapiPath elem(String... keys) {
        if (!isList())
            throw new IllegalStateException("You can not add list element to path " + asKeyPath());
        ConfKey key = createConfKey(keys);

        // Equal keys return the existing entry, so repeated elem calls with the same values give
        // the same child.
        MaapiPath listElement = getChild(key);
        if (listElement == null) {
            listElement = createChild(this);
            children.add(listElement);
            // The key is set after creation, while the child is still a plain node under a list.
            listElement.setKey(key);
        }
        return listElement;
    }

    protected ConfKey createConfKey(String[] keys) {
        // The number of keys must match the list's key count in the schema; the type of each key
        // decides how its string is converted.
        if (keys.length != node.getKeys().size())
            throw new IllegalArgumentException("Expected " + node.getKeys().size() + " keys for list element '" + node.getTag() + "', got " + keys.length + ": " + Arrays.toString(keys));

        ConfValue[] keyValues = new ConfValue[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyValues[i] = SchemaUtil.stringToValue(node.getKey(i).getType(), keys[i]);
        }
        return new ConfKey(keyValues);
    }

    public MaapiPath elem(ConfObject... keys) {
        if (!isList())
            throw new IllegalStateException("You can not add list element to path " + asKeyPath());
        ConfKey key;
        // A single ConfKey passed here would otherwise be wrapped inside another ConfKey.
        if (keys.length == 1 && keys[0] instanceof ConfKey) {
            key = (ConfKey) keys[0];
            logger.warn("Single ConfKey detected in elem(ConfObject... keys) call, using that key instead. Please check your elem(...) call!");
        } else {
            key = new ConfKey(keys);
        }

        MaapiPath listElement = getChild(key);
        if (listElement == null) {
            listElement = createChild(this);
            children.add(listElement);
            listElement.setKey(key);
        }
        return listElement;
    }

    public MaapiPath elem(ConfKey key) {
        if (!isList())
            throw new IllegalStateException("You can not add list element to path " + asKeyPath());

        MaapiPath listElement = getChild(key);
        if (listElement == null) {
            listElement = createChild(this);
            children.add(listElement);
            listElement.setKey(key);
        }
        return listElement;
    }

    public ConfKey getKey() {
        if (key != null) return key;
        throw new IllegalStateException("No key set on path");
    }

    public String getKeyAsString() {
        if (key != null) {
            String val = key.toString();
            // Removes the outer braces of the key's string form, for example "{a b}" becomes "a
            // b".
            return val.substring(1, val.length() - 1);
        }
        throw new IllegalStateException("No key set on path");
    }


    public ArrayList<ConfKey> getKeys() {
        ArrayList<ConfKey> keys = new ArrayList<ConfKey>();
        collectKeys(keys);
        return keys;
    }

    private void collectKeys(ArrayList<ConfKey> elementList) {
        // Parent keys are collected first, so the list runs from the top of the path down to this
        // node.
        if (parent != null) parent.collectKeys(elementList);
        if (key != null) elementList.add(key);
    }

    private MaapiPath setKey(ConfValue... key) {
        // A key may only be set on a direct child of a list node.
        if (parent != null && parent.node.isList()) {
            this.key = new ConfKey(key);
            return this;
        }
        throw new IllegalStateException("Path is not list");
    }


    private MaapiPath setKey(ConfKey key) {
        if (parent != null && parent.node.isList()) {
            this.key = key;
            return this;
        }
        throw new IllegalStateException("Path is not list");
    }

    public ArrayList<String> getElements() {
        ArrayList<String> elements = new ArrayList<String>();
        collectElements(elements);
        return elements;
    }

    private void collectElements(List<String> elementList) {
        if (parent != null)
            parent.collectElements(elementList);
        if (element != null)
            elementList.add(element);
    }

    public String asTag() {
        // Without a schema node the tag path is joined from the element names; it is not cached
        // and it keeps every prefix.
        if (node == null) {
            List<String> tagPathElements = new ArrayList<String>();
            collectElements(tagPathElements);
            StringBuilder buff = new StringBuilder(tagPathElements.size() * 7);
            for (String elem : tagPathElements) {
                if (elem.charAt(0) != '/') buff.append('/');
                buff.append(elem);
            }
            return buff.toString();
        }

        if (tagPath == null) {
            List<ConfObject> tagpathElements = new ArrayList<ConfObject>();
            collectForKP(tagpathElements);
            StringBuilder buff = new StringBuilder(tagpathElements.size() * 7);
            String lastPrefix = "";
            for (ConfObject o : tagpathElements) {
                if (o instanceof ConfTag) {
                    ConfTag tag = (ConfTag) o;
                    buff.append('/');
                    String prefix = tag.getPrefix();
                    // A prefix is written only where the namespace changes, matching the form used
                    // for schema lookups.
                    if (!prefix.equals(lastPrefix)) {
                        buff.append(prefix).append(':');
                        lastPrefix = prefix;
                    }
                    buff.append(tag.getTag());
                }
            }
            tagPath = buff.toString();
        }
        return tagPath;
    }

    /**
     * Resolves a path as seen in the Web UI.
     *
     * @return the template path of this element.
     */
    public String asTemplate() {
        if (templatePath == null) templatePath = asTemplate(false);
        return templatePath;
    }

    /**
     * Resolves a path as seen in the Web UI.
     *
     * @return the template path of this element.
     */
    public String asTemplate(boolean useConfValue) {
        ArrayList<String> elements = getElements();
        String templatePath = NcsUtil.asTemplatePath(useConfValue, elements.toArray(new String[elements.size()]));
        if (isList()) {
            // A list node with no key yet has its trailing key template removed.
            templatePath = templatePath.substring(0, templatePath.lastIndexOf('{'));
        }
        return templatePath;
    }

    /**
     * Simple check if we are on top of the path.
     *
     * @return true if this is the top.
     */
    public boolean isRoot() {
        return parent == null;
    }

    public boolean isList() {
        // A list node is one that has no key yet; once keyed it counts as a list element instead.
        return node != null && node.isList() && key == null;
    }

    public boolean isListElement() {
        return node != null && node.isList() && key != null;
    }

    public boolean isAction() {
        return node != null && node.isAction();
    }

    public boolean isPresenceContainer() {
        return (node != null && SchemaUtil.isPresenceContainer(node));
    }

    public String getElementName() {
        return element;
    }

    public String getName() {
        return element;
    }

    public String getTag() {
        return element;
    }

    public String asKeyPath() {
        return asKeyPath(null);
    }

    public String asKeyPath(String leaf) {
        // Cached with no leaf, so the leaf is appended each time; the cache is not cleared if the
        // path changes later.
        if (keyPath == null) {
            List<ConfObject> keypathElements = new ArrayList<ConfObject>();
            collectForKP(keypathElements);
            StringBuilder buff = new StringBuilder(keypathElements.size() * 7);
            String lastPrefix = "";
            for (ConfObject o : keypathElements) {
                if (o instanceof ConfKey) {
                    ConfKey confKey = (ConfKey) o;
                    buff.append(confKey.toString());
                } else {
                    ConfTag tag = (ConfTag) o;
                    buff.append('/');
                    String prefix = tag.getPrefix();
                    // Prefixes are written only where the namespace changes, as in asTag.
                    if (prefix != null) if (!prefix.equals(lastPrefix)) {
                        buff.append(prefix).append(':');
                        lastPrefix = prefix;
                    }
                    buff.append(tag.getTag());
                }
            }
            keyPath = buff.toString();
        }
        if (leaf == null)
            return keyPath;
        else
            return keyPath + '/' + leaf;
    }

    public ConfObject[] asKP() {
        return asKP(null);
    }


    public ConfObject[] asKP(String leafName) {
        if (kp == null) {
            List<ConfObject> keypathList = new ArrayList<ConfObject>();
            collectForKP(keypathList);
            kp = new ConfObject[keypathList.size()];
            // Stored in reverse, leaf first, which is the ConfPath order; for example the list [a,
            // b, c] becomes [c, b, a].
            int reverse = keypathList.size() - 1;
            for (ConfObject confObject : keypathList) {
                kp[reverse] = confObject;
                reverse--;
            }
        }
        ConfObject[] retVal = kp;
        if (leafName != null) {
            MaapiSchemas.CSNode schemaNode = SchemaUtil.getSchemaNode(asTag() + '/' + leafName);
            if (schemaNode == null) {
                if (logger.isDebugEnabled())
                    logger.debug("Unable to locate leaf: " + asTag() + '/' + leafName);
                // Returns null rather than throwing when the leaf is not in the schema.
                return null;
            }
            retVal = new ConfObject[kp.length + 1];
            // The leaf tag goes at index 0, since in reverse order the leaf comes first.
            System.arraycopy(kp, 0, retVal, 1, kp.length);
            retVal[0] = new ConfTag(SchemaUtil.getNamespace(schemaNode.getNSHash()), (int) schemaNode.getTagHash());
        }
        return retVal;
    }

    private void collectForKP(List<ConfObject> keypathList) {
        // Parents with no schema node are skipped, so an empty head path adds nothing.
        if (parent != null)
            if (parent.node != null)
                parent.collectForKP(keypathList);
        if (key != null)
            keypathList.add(key);
        // A list's all() template shares the list's schema node and has no key: it adds nothing.
        else if (parent == null || parent.node != node)
            keypathList.add(new ConfTag(SchemaUtil.getNamespace(node.getNSHash()), (int) node.getTagHash()));
    }

    public ConfPath asConf() {
        if (confPath != null) return confPath;
        // Cached on first use; it shares the same cached kp array.
        confPath = new ConfPath(asKP());
        return confPath;
    }

    public Object[] asKeyList() {
        // Counted first so the array can be sized exactly before it is filled.
        int length = 0;
        if (parent != null)
            for (ConfKey key : parent.getKeys())
                length += key.length();
        if (key != null)
            length += key.length();

        Object[] keyList = new Object[length];
        int index = 0;

        if (parent != null)
            for (ConfKey key : parent.getKeys())
                for (ConfObject keyValue : key.elements())
                    keyList[index++] = keyValue;
        if (key != null)
            for (ConfObject keyValue : key.elements())
                keyList[index++] = keyValue;

        return keyList;
    }

    public MaapiPath getParent() {
        return parent;
    }

    public MaapiPath getParent(String parent) {
        return getParent(parent, false);
    }

    public MaapiPath getParent(String parent, boolean getListNodeOfInstance) {
        // For a keyed entry whose list node has the given name, this returns the entry itself
        // unless the list node is asked for.
        if (isListElement() && this.parent.element.equals(parent))
            return getListNodeOfInstance ? this.parent : this;
        if (element != null && element.equals(parent))
            return this;
        if (this.parent != null)
            return this.parent.getParent(parent, getListNodeOfInstance);
        // Reached only at the top of the path when no element matched the name.
        throw new IllegalStateException("Parent is not in path");
    }

    public MaapiPath getHead() {
        if (parent != null)
            return parent.getHead();
        return this;
    }

    public List<? extends MaapiPath> getChildren() {
        return children;
    }

    protected boolean isEmpty() {
        // True only for a path made by goEmpty, or a path with neither element nor key.
        return element == null && key == null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (parent == null)
            sb.append(getClass().getSimpleName()).append(": ").append('[');
        if (parent != null) {
            sb.append(parent.toString());
            sb.append(" => [");
        }
        if (element != null)
            sb.append("E='").append(element).append('\'');
        if (key != null)
            sb.append("K='").append(key).append("'");
        sb.append(']');
        return sb.toString();
    }

    public MaapiSchemas.CSNode getNode() {
        return node;
    }
}
