/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStartDel;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;
import com.tailf.conf.DiffIterateFlags;
import com.tailf.conf.DiffIterateOperFlag;
import com.tailf.conf.DiffIterateResultFlag;
import com.tailf.maapi.MaapiSchemas.CSNode;
import com.tailf.maapi.Store;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * Subscriptions to changes below paths; read() waits for a commit that touches them, and the
 * commit waits (a few seconds at most) until sync.
 */
public class CdbSubscription implements Store.CommitListener {

    private static final long SYNC_WAIT_SECONDS = 5;

    private final Cdb cdb;
    private final List<Point> points = new ArrayList<>();
    private final BlockingQueue<Fired> fired = new LinkedBlockingQueue<>();
    private final Semaphore synced = new Semaphore(0);
    private volatile Store.Commit current;

    /** A subscribed path: root first, config or operational data. */
    private static final class Point {
        final ConfObject[] path;
        final boolean oper;

        Point(ConfObject[] path, boolean oper) {
            this.path = path;
            this.oper = oper;
        }
    }

    /** The points a commit fired. */
    private static final class Fired {
        final Store.Commit commit;
        final int[] points;

        Fired(Store.Commit commit, int[] points) {
            this.commit = commit;
            this.points = points;
        }
    }

    CdbSubscription(Cdb cdb) {
        this.cdb = cdb;
    }

    /**
     * Priority and namespace are ignored, and a point is just its index in points; NSO orders
     * subscribers by priority and returns the point from subscribe.
     */
    public void subscribe(int priority, ConfNamespace ns, String path) throws IOException, ConfException {
        points.add(new Point(rootFirst(new ConfPath(path).getKP()), false));
    }

    public void subscribe(CdbSubscriptionType type, int priority, ConfNamespace ns, String path) throws IOException, ConfException {
        points.add(new Point(rootFirst(new ConfPath(path).getKP()), type == CdbSubscriptionType.SUB_OPERATIONAL));
    }

    public void subscribeDone() {
        Store.addListener(this);
    }

    /** Waits for a commit that fires a point; a closed socket or an interrupt ends the wait. */
    public int[] read() throws IOException {
        while (true) {
            if (cdb.getSocket().isClosed()) {
                Store.removeListener(this);
                throw new SocketException("Cdb socket closed");
            }
            try {
                Fired next = fired.poll(50, TimeUnit.MILLISECONDS);
                if (next != null) {
                    current = next.commit;
                    return next.points;
                }
            } catch (InterruptedException e) {
                Store.removeListener(this);
                throw new InterruptedIOException("Subscription read interrupted");
            }
        }
    }

    @Override
    public void committed(Store.Commit commit) {
        List<Integer> hit = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (fires(commit.changes, points.get(i))) {
                hit.add(i);
            }
        }
        if (hit.isEmpty() || cdb.getSocket().isClosed()) {
            return;
        }
        fired.add(new Fired(commit, hit.stream().mapToInt(Integer::intValue).toArray()));
        try {
            // A commit goes on after five seconds even with no sync, where NSO holds the commit
            // until the subscriber syncs.
            synced.tryAcquire(SYNC_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void sync(CdbSubscriptionSyncType type) throws ConfException, IOException {
        // The sync type is ignored here; any call lets the waiting commit go on.
        synced.release();
    }

    /**
     * Calls the iterator for each change at or below the point, in schema order; a modified or
     * created node is walked into when it lies above the point or the iterator asks to recurse.
     */
    public void diffIterate(int point, CdbDiffIterate iter, EnumSet<DiffIterateFlags> flags, Object state) throws IOException, ConfException {
        // The flags are ignored in this stub, unlike NSO, where flags such as ITER_WANT_PREV
        // change what the iterator is given.
        iterate(current.changes, points.get(point), iter, state);
    }

    private void iterate(List<Store.Change> changes, Point point, CdbDiffIterate iter, Object state) throws ConfException {
        for (Store.Change c : changes) {
            if (!relevant(c, point.oper)) {
                continue;
            }
            ConfObject[] kp = keypath(c);
            int relation = relation(point.path, rootFirst(kp));
            boolean walk = c.op.equals("modified") || c.op.equals("created");
            if (relation == NONE || relation == ABOVE && walk) {
                if (relation == ABOVE) {
                    iterate(c.children, point, iter, state);
                }
                continue;
            }
            boolean value = c.op.equals("value");
            DiffIterateResultFlag result = iter.iterate(kp, op(c),
                    value ? valueOf(c.node, c.before) : null, value ? valueOf(c.node, c.after) : null, state);
            // Only ITER_RECURSE is acted on, so an ITER_STOP result does not end the walk here as
            // it does in NSO.
            if (result == DiffIterateResultFlag.ITER_RECURSE && walk) {
                iterate(c.children, point, iter, state);
            }
        }
    }

    /**
     * The new state of what changed below the path: start/stop around containers and entries
     * (key values first), start-delete for a deleted entry, values (an empty leaf as a tag).
     */
    public List<ConfXMLParam> getModifications(int point, CdbGetModificationFlag flag, String path) throws IOException, ConfException {
        List<ConfXMLParam> params = new ArrayList<>();
        List<ConfObject> open = new ArrayList<>();
        // The flag is ignored and list entries are always included, whereas NSO leaves lists out
        // unless CDB_GET_MODS_INCLUDE_LISTS is given.
        collect(current.changes, points.get(point), rootFirst(new ConfPath(path).getKP()), open, params);
        close(open, 0, params);
        return params;
    }

    private void collect(List<Store.Change> changes, Point point, ConfObject[] base, List<ConfObject> open,
            List<ConfXMLParam> params) throws ConfException {
        for (Store.Change c : changes) {
            if (!relevant(c, point.oper)) {
                continue;
            }
            ConfObject[] kp = rootFirst(keypath(c));
            int relation = relation(point.path, kp);
            if (relation == NONE || relation(base, kp) != BELOW) {
                continue;
            }
            if (c.op.equals("modified")) {
                collect(c.children, point, base, open, params);
                continue;
            }
            boolean entry = kp[kp.length - 1] instanceof ConfKey;
            List<ConfObject> parent = Arrays.asList(kp).subList(base.length, kp.length - (entry ? 2 : 1));
            int same = 0;
            while (same < open.size() && same < parent.size() && open.get(same).equals(parent.get(same))) {
                same++;
            }
            if (same > 0 && (same < open.size() && open.get(same) instanceof ConfKey
                    || same < parent.size() && parent.get(same) instanceof ConfKey)) {
                same--; // another entry of the same list: stop the entry, start the other
            }
            close(open, same, params);
            for (int i = same; i < parent.size(); i++) {
                if (parent.get(i) instanceof ConfTag) {
                    boolean keyed = i + 1 < parent.size() && parent.get(i + 1) instanceof ConfKey;
                    start(params, node(kp, base.length + i), keyed ? (ConfKey) parent.get(i + 1) : null, false);
                }
                open.add(parent.get(i));
            }
            if (c.op.equals("value")) {
                ConfValue value = valueOf(c.node, c.after);
                params.add(value(c.node, value == null ? new ConfNoExists() : value));
            } else {
                ConfKey key = entry ? (ConfKey) kp[kp.length - 1] : null;
                start(params, c.node, key, c.op.equals("deleted"));
                if (c.op.equals("created")) {
                    dump(c.node, c.after, params);
                }
                params.add(new ConfXMLParamStop((int) c.node.getNSHash(), (int) c.node.getTagHash()));
            }
        }
    }

    /** Stops every open step from the index on; a list entry's tag and key close with one stop. */
    private static void close(List<ConfObject> open, int from, List<ConfXMLParam> params) {
        for (int i = open.size() - 1; i >= from; i--) {
            if (open.get(i) instanceof ConfTag) {
                ConfTag tag = (ConfTag) open.get(i);
                params.add(new ConfXMLParamStop((int) tag.getNamespace().hash(), tag.getTagHash()));
            }
            open.remove(i);
        }
    }

    private static void start(List<ConfXMLParam> params, CSNode node, ConfKey key, boolean delete) {
        int ns = (int) node.getNSHash();
        int tag = (int) node.getTagHash();
        params.add(delete ? new ConfXMLParamStartDel(ns, tag) : new ConfXMLParamStart(ns, tag));
        if (key != null) {
            for (int k = 0; k < key.length(); k++) {
                params.add(value(node.getKey(k), key.elements()[k]));
            }
        }
    }

    /** Everything held below a created container or entry, its keys left out. */
    private static void dump(CSNode node, Element elem, List<ConfXMLParam> params) throws ConfException {
        for (CSNode child : node.getChildren()) {
            if (node.getKeys().contains(child)) {
                continue;
            }
            if (child.isLeaf() || child.isLeafList()) {
                ConfValue value = Store.value(child, elem);
                if (value != null) {
                    params.add(value(child, value));
                }
            } else if (child.isList()) {
                for (Element entry : Store.children(elem, child.getTag())) {
                    start(params, child, (ConfKey) Store.keypathOf(entry)[0], false);
                    dump(child, entry, params);
                    params.add(new ConfXMLParamStop((int) child.getNSHash(), (int) child.getTagHash()));
                }
            } else if (child.isContainer() && Store.child(elem, child.getTag()) != null) {
                start(params, child, null, false);
                dump(child, Store.child(elem, child.getTag()), params);
                params.add(new ConfXMLParamStop((int) child.getNSHash(), (int) child.getTagHash()));
            }
        }
    }

    private static ConfXMLParam value(CSNode node, ConfObject value) {
        return new ConfXMLParamValue((int) node.getNSHash(), (int) node.getTagHash(), value);
    }

    /** The schema node of the tag at index i of a root-first keypath. */
    private static CSNode node(ConfObject[] rootFirst, int i) throws ConfException {
        ConfObject[] prefix = Arrays.copyOfRange(rootFirst, 0, i + 1);
        List<CSNode> nodes = new ConfPath(rootFirst(prefix)).nodes();
        return nodes.get(nodes.size() - 1);
    }

    private static boolean fires(List<Store.Change> changes, Point point) {
        for (Store.Change c : changes) {
            try {
                int relation = relation(point.path, rootFirst(keypath(c)));
                if (relevant(c, point.oper) && relation != NONE
                        && (relation == BELOW || !c.op.equals("modified") || fires(c.children, point))) {
                    return true;
                }
            } catch (ConfException e) {
                // a change outside the schema fires nothing
            }
        }
        return false;
    }

    /** A change of data of the kind (config or operational), or holding one. */
    private static boolean relevant(Store.Change c, boolean oper) {
        if (c.op.equals("modified")) {
            for (Store.Change child : c.children) {
                if (relevant(child, oper)) {
                    return true;
                }
            }
            return false;
        }
        return c.node.isOper() == oper;
    }

    private static DiffIterateOperFlag op(Store.Change c) {
        switch (c.op) {
        case "created":
            return DiffIterateOperFlag.MOP_CREATED;
        case "deleted":
            return DiffIterateOperFlag.MOP_DELETED;
        case "modified":
            return DiffIterateOperFlag.MOP_MODIFIED;
        default:
            return DiffIterateOperFlag.MOP_VALUE_SET;
        }
    }

    private static ConfValue valueOf(CSNode leaf, Element holder) throws ConfException {
        return holder == null ? null : Store.value(leaf, holder);
    }

    /** The keypath of a change, leaf first. */
    private static ConfObject[] keypath(Store.Change c) throws ConfException {
        Element elem = c.after != null ? c.after : c.before;
        ConfObject[] kp = Store.keypathOf(elem);
        if (!c.op.equals("value")) {
            return kp;
        }
        ConfObject[] leaf = new ConfObject[kp.length + 1];
        leaf[0] = Store.tag(c.node);
        System.arraycopy(kp, 0, leaf, 1, kp.length);
        return leaf;
    }

    private static ConfObject[] rootFirst(ConfObject[] kp) {
        ConfObject[] reversed = new ConfObject[kp.length];
        for (int i = 0; i < kp.length; i++) {
            reversed[i] = kp[kp.length - 1 - i];
        }
        return reversed;
    }

    private static final int NONE = 0;
    private static final int BELOW = 1;
    private static final int ABOVE = 2;

    /**
     * Where a change (root first) lies against a subscribed path (root first): at or below it,
     * above it, or elsewhere; a list step without keys in the path stands for every entry.
     */
    private static int relation(ConfObject[] path, ConfObject[] change) {
        int i = 0;
        int j = 0;
        while (i < path.length && j < change.length) {
            if (path[i] instanceof ConfKey) {
                if (!path[i].equals(change[j])) {
                    return NONE;
                }
            } else if (!path[i].equals(change[j])) {
                return NONE;
            } else if (i + 1 < path.length && !(path[i + 1] instanceof ConfKey)
                    && j + 1 < change.length && change[j + 1] instanceof ConfKey) {
                j++;
            } else if (i + 1 == path.length && j + 1 < change.length && change[j + 1] instanceof ConfKey) {
                j++;
            }
            i++;
            j++;
        }
        return i == path.length ? BELOW : ABOVE;
    }
}
