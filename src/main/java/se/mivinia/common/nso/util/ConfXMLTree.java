/*
 * Converts a flat ConfXMLParam sequence, in which start and stop elements bracket nested children,
 * into a nested list of tag/value entries, and converts it back. The private Parser walks the
 * params with one element of lookahead. Value and leaf params become entries holding a ConfObject,
 * and each start element opens a subtree that runs until its matching stop. Lookups by tag or tag
 * path, tag mapping and top-level tag filters work over the entries list. toConfXMLParam rebuilds
 * the flat array through ConfXMLParamFactory. The nested Factory assembles trees by hand, and
 * buildConfig turns nested Factory values into subtrees.
 */
package se.mivinia.common.nso.util;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamLeaf;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ConfXMLParam} array as a tree structure of Entry objects.
 */
public class ConfXMLTree implements Iterable<ConfXMLTree.Entry>
{

    /**
     * An entry's value is a ConfObject, a nested ConfXMLTree or null, or a Factory until that
     * entry is built.
     */
    private final List<Entry> entries;

    public static ConfXMLTree fromConfXMLParam(ConfXMLParam... params)
    {
        // Arrays.asList wraps the varargs array so that both overloads share the list-based
        // parser.
        return fromConfXMLParam(Arrays.asList(params));
    }

    public static ConfXMLTree fromConfXMLParam(List<ConfXMLParam> params)
    {
        // The whole list is parsed at once; a param that cannot start an entry, such as a stray
        // stop element, raises IllegalArgumentException.
        return new Parser(params).tree();
    }

    private ConfXMLTree(List<Entry> entries)
    {
        this.entries = entries;
    }

    // --- Getters ---

    public Entry getEntry(String tag)
    {
        // A linear scan returns the first match, so when a tag repeats only its first entry is
        // reachable here; a null tag throws NullPointerException.
        for (Entry e : entries)
            if (tag.equals(e.tag))
                return e;

        return null;
    }

    /**
     * Example: ("a","b","c") descends into the subtree at a, then its subtree at b, and returns
     * entry c there; null if a step is missing or is not a subtree. An empty array fails with
     * ArrayIndexOutOfBoundsException at the final lookup.
     */
    public Entry getEntry(String... tags)
    {
        // Go into each subtree for the first N-1 tags. Then return that entry.

        int i = 0;
        ConfXMLTree tree = this;

        for (; i < tags.length - 1; i++)
        {
            tree = tree.getTree(tags[i]);

            if (tree == null)
                return null;
        }

        return tree.getEntry(tags[i]);
    }

    public ConfObject getValue(String tag)
    {
        Entry entry = getEntry(tag);

        if (entry == null)
            return null;

        // A subtree or null value also yields null, the same result as a missing tag.
        return castOrNull(ConfObject.class, entry.value);
    }

    public ConfObject getValue(String... tags)
    {
        Entry entry = getEntry(tags);

        if (entry == null)
            return null;

        return castOrNull(ConfObject.class, entry.value);
    }

    public ConfXMLTree getTree(String tag) {

        Entry entry = getEntry(tag);

        if (entry == null)
            return null;

        // Null when the tag names a plain value rather than a container.
        return castOrNull(ConfXMLTree.class, entry.value);
    }

    private static <T> T castOrNull(Class<T> clazz, Object value)
    {
        // isInstance is false for null, so a null value gives null without a cast.
        return clazz.isInstance(value) ?
            clazz.cast(value) :
            null;
    }


    // ---

    /**
     * Get the first direct subtree that contains the tag/value pair.
     */
    public ConfXMLTree getTreeWith(String tag, ConfObject value)
    {
        // Only direct child subtrees are searched, not deeper levels; for example, among several
        // subtrees sharing one tag, this picks the first whose "name" entry equals the given
        // value.
        for (Entry e : entries)
            if (e.value instanceof ConfXMLTree)
            {
                ConfXMLTree t = (ConfXMLTree) e.value;

                if (t.containsValue(tag, value))
                    return t;
            }

        return null;
    }

    private boolean containsValue(String tag, ConfObject value) {

        // equals is called on the argument, so a null value throws NullPointerException rather
        // than matching a null leaf.
        for (Entry e : entries)
            if (tag.equals(e.tag) && value.equals(e.value))
                return true;

        return false;
    }

    // --- Iterator ---

    /**
     * Iterates over the top-level entries of this tree in order.
     */
    @Override
    public Iterator<Entry> iterator()
    {
        return entries.iterator();
    }

    // --- Mappers ---

    public ConfXMLTree mapTags(Mapper<String, String> m) {

        // A new entry list is built at every level, so this tree is left unchanged; non-tree
        // values are carried over as the same objects.
        List<Entry> new_entries = new ArrayList<>(entries.size());

        for (Entry e : entries)
        {
            // The mapper is applied to every tag at every depth, container tags included.
            String new_tag = m.apply(e.tag);
            Object new_value;

            if (e.value instanceof ConfXMLTree) {
                ConfXMLTree tree = (ConfXMLTree) e.value;
                new_value = tree.mapTags(m);
            }
            else {
                new_value = e.value;
            }

            new_entries.add(new Entry(new_tag, new_value));
        }

        return new ConfXMLTree(new_entries);
    }

    // --- Filters ---

    public ConfXMLTree removeByTag(String tag) {
        // Only top-level entries are checked, so nested entries with the same tag remain; the
        // result shares Entry objects with this tree.
        List<Entry> entries = new ArrayList<>();

        for (Entry e : this)
            if (!equals(tag, e.tag))
                entries.add(e);

        return new ConfXMLTree(entries);
    }

    public ConfXMLTree filterByTag(String tag) {
        List<Entry> entries = new ArrayList<>();

        for (Entry e : this)
            if (equals(tag, e.tag))
                entries.add(e);

        return new ConfXMLTree(entries);
    }

    /**
     * Null-tolerant equality, so a null tag matches only entries whose tag is null.
     */
    private static boolean equals(Object a, Object b)
    {
        return (a == b) || (a != null && a.equals(b));
    }

    // --- Convertions ---

    public ConfXMLParam[] toConfXMLParam(String ns)
    {
        ConfXMLParamFactory b = new ConfXMLParamFactory(ns);

        // Values of any other type, such as a Factory that has not been built, produce no param.
        for (Entry e : this)
            if (e.value instanceof ConfObject) {
                b.value(e.tag, (ConfObject) e.value);
            }
            else if (e.value instanceof ConfXMLTree) {
                ConfXMLTree tree = (ConfXMLTree) e.value;
                // The child array is produced first and then wrapped between start and stop
                // elements in the same namespace.
                b.container(e.tag, tree.toConfXMLParam(ns));
            }
            else if (e.value == null) {
                // An empty leaf carries no value; it goes back as a leaf param.
                b.list.add(new ConfXMLParamLeaf(ns, e.tag));
            }

        return b.done();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (Entry e : entries)
            sb.append(e).append("\n");

        return sb.toString();
    }


    // --- Classes ---

    /* A tree entry. */
    public static class Entry
    {
        public final String tag;
        /**
         * Not final, so that build() can swap a Factory for the tree it produces.
         */
        public Object value;

        Entry(String tag, Object value)
        {
            this.tag = tag;
            this.value = value;
        }

        @Override
        public String toString()
        {
            // Any value that is not a ConfObject, null included, is printed in block form; a
            // nested tree prints one line per entry.
            if (value instanceof ConfObject)
                return tag +" "+ value +";";
            else
                return tag +" {\n"+ value +"}";
        }

        /**
         * Other values are left as they are.
         */
        public void build()
        {
            if (value instanceof Factory)
                value = ((Factory) value).build();
        }
    }

    /**
     * {@link ConfXMLTree} factory
     */
    public static class Factory
    {
        /**
         * build() hands this same list to the tree, so entries added to the factory afterwards
         * also appear in trees already built.
         */
        private List<ConfXMLTree.Entry> entries = new ArrayList<>();

        public Factory add(ConfXMLTree.Entry e) {
            entries.add(e);
            return this;
        }

        public Factory add(List<ConfXMLTree.Entry> e) {
            entries.addAll(e);
            return this;
        }

        /**
         * Null values are dropped, so optional leaves can be passed without checking.
         */
        public Factory add(String tag, ConfObject value)
        {
            if (value != null)
                entries.add(new ConfXMLTree.Entry(tag, value));

            return this;
        }

        public long size() {
            return entries.size();
        }

        public List<ConfXMLTree.Entry> getEntries()
        {
            return entries;
        }

        public Factory add(String tag, ConfXMLTree value)
        {
            if (value != null)
                entries.add(new ConfXMLTree.Entry(tag, value));

            return this;
        }

        // Lazy creation - will be filled in later on build.
        public Factory add(String tag, Factory factory)
        {
            if (factory != null)
                entries.add(new ConfXMLTree.Entry(tag, factory));

            return this;
        }

        /**
         * Only the value is copied, under the new tag, which renames the entry.
         */
        public Factory add(String tag, ConfXMLTree.Entry entry)
        {
            if (entry != null)
                entries.add(new ConfXMLTree.Entry(tag, entry.value));

            return this;
        }

        public Factory addAll(ConfXMLTree tree) {

            // Entry objects are shared with the source tree rather than copied.
            entries.addAll(tree.entries);
            return this;
        }

        public ConfXMLTree build()
        {
            return new ConfXMLTree(entries);
        }

        /**
         * Depth first: a nested Factory has its own nested factories replaced before entry.build()
         * swaps it for its tree. The root stays a Factory, so the caller still calls build() on
         * it.
         */
        public static Factory buildConfig(Factory root)
        {
            for (ConfXMLTree.Entry entry : root.getEntries()) {

                if (entry.value instanceof Factory) {
                    buildConfig((Factory) entry.value).build();
                    entry.build();
                }
            }

            return root;
        }
    }

    // Unpublished
    // -----------

    private static class Parser
    {

        /**
         * The param not yet consumed; null once the input is exhausted.
         */
        ConfXMLParam current;
        Iterator<ConfXMLParam> rest;

        Parser(Iterable<ConfXMLParam> params)
        {
            this.rest = params.iterator();
        }

        void next()
        {
            if (rest.hasNext())
                current = rest.next();
            else
                current = null;
        }

        ConfXMLTree tree()
        {
            List<Entry> list = new ArrayList<>();

            next();

            // Each entry() call consumes at least one param or throws, so the loop terminates.
            while (current != null)
                list.add(entry());

            return new ConfXMLTree(list);
        }

        Entry entry()
        {
            Entry entry = leaf();

            if (entry == null)
                entry = subtree();

            if (entry == null)
                throw new IllegalArgumentException("Unexpected ConfXMLParam "+ current);

            return entry;
        }

        Entry leaf()
        {
            // Both kinds become a leaf entry built from the param's tag and getValue().
            if (current instanceof ConfXMLParamValue
            || current instanceof ConfXMLParamLeaf)
            {
                String tag = current.getTag();
                ConfObject value = current.getValue();

                Entry leaf = new Entry(tag, value);

                next();

                return leaf;
            }

            return null;
        }

        // Assumes current points to the opening elem
        Entry subtree()
        {
            if (current instanceof ConfXMLParamStart)
            {
                ConfXMLParam start = current; next();
                List<Entry> list = new ArrayList<>();

                // If the input ends before the matching stop, current becomes null and entry()
                // throws; a stop with a different tag also makes entry() throw.
                while (!stop(start))
                    list.add(entry());

                String tag = start.getTag();

                return new Entry(tag, new ConfXMLTree(list));
            }

            return null;
        }

        // Consumes current if it is the stop element matching start
        boolean stop(ConfXMLParam start)
        {
            if (!(current instanceof ConfXMLParamStop))
                return false;

            // Only the tag is compared, not the namespace.
            if (!start.getTag().equals(current.getTag()))
                return false;

            next();
            return true;
        }

    }


    /**
     * A single abstract method, so mapTags can take a lambda.
     */
    public interface Mapper<T, R>
    {
        R apply(T input);
    }

}
