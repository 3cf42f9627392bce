package se.mivinia.common.nso.subscriber;

import com.tailf.cdb.Cdb;
import com.tailf.cdb.CdbDBType;
import com.tailf.cdb.CdbDiffIterate;
import com.tailf.cdb.CdbGetModificationFlag;
import com.tailf.cdb.CdbSession;
import com.tailf.cdb.CdbSubscription;
import com.tailf.cdb.CdbSubscriptionSyncType;
import com.tailf.cdb.CdbSubscriptionType;
import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamValue;
import com.tailf.conf.DiffIterateOperFlag;
import com.tailf.conf.DiffIterateResultFlag;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiSchemas;
import com.tailf.ncs.ApplicationComponent;
import com.tailf.ncs.ResourceManager;
import com.tailf.proto.ConfEAtom;
import com.tailf.proto.ConfETuple;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedSelectorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.channel.ConfXmlUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.path.MaapiPathException;
import se.mivinia.common.nso.path.MaapiReader;
import se.mivinia.common.nso.schema.SchemaUtil;
import se.mivinia.common.performance.Time;

/**
 * Subscriber for changes on a specified path.
 */
public abstract class AbstractSubscriber implements ApplicationComponent {

    private static final String HA_MODE_PATH = "/ncs-state/ha/mode";
    private static Logger logger = Logger.getLogger(AbstractSubscriber.class);
    private ConfNamespace ns;
    private MaapiPath path;
    private Cdb cdb = null;
    private CdbSubscription sub = null;
    private int runningPriority;
    private int operationalPriority;
    private boolean recurse;
    // If true when a list item is deleted, it is read on full and present along with key and attributes
    private boolean readDeletedListEntries = true;

    public boolean isReadDeletedListEntries() {
        return readDeletedListEntries;
    }

    public void setReadDeletedListEntries(boolean readDeletedListEntries) {
        this.readDeletedListEntries = readDeletedListEntries;
    }

    /**
     * Helpful static class to simplify for handling request.
     */
    public static class Request {
        private ConfObject[] kp;
        private DiffIterateOperFlag op;
        private ConfValue newValue;
        private ConfValue oldValue;

        public Request(ConfObject[] kp, DiffIterateOperFlag op) {
            this.kp = kp;
            this.op = op;
        }

        public Request(ConfObject[] kp, DiffIterateOperFlag op, ConfValue newValue, ConfValue oldValue) {
            this.kp = kp;
            this.op = op;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }

        public ConfObject[] getKp() {
            // Never returns null; a missing key path gives an empty array, which becomes the root
            // ConfPath.
            return kp == null ? new ConfObject[0] : kp;
        }

        public ConfPath getConfPath() {
            return new ConfPath(getKp());
        }

        public DiffIterateOperFlag getOp() {
            return op;
        }

        public ConfValue getNewValue() {
            return newValue;
        }

        public ConfValue getOldValue() {
            return oldValue;
        }


        public String toString() {
            return String.format("%s %s NV: %s OV: %s",
                    getOp(), getConfPath(), newValue == null ? "" : newValue, oldValue == null ? "" : oldValue);
        }

    }

    /**
     * Create a cdb subscription for a specific priority
     *
     * @param runningPriority     - priority of running subscription
     * @param operationalPriority - priority of operational subscription
     * @param ns                  - subscription.getNamespace
     * @param path                - subscription.getPath
     */
    public AbstractSubscriber(
            int runningPriority,
            int operationalPriority,
            boolean recurse,
            ConfNamespace ns,
            String path) {

        this.runningPriority = runningPriority;
        this.operationalPriority = operationalPriority;
        this.recurse = recurse;

        this.ns = ns;
        this.path = MaapiPath.fromPath(path);
        cdb = NcsUtil.newCdb();

    }

    /**
     * Create a cdb subscription for a subscription
     *
     * @param ns   - subscription.getNamespace
     * @param path - subscription.getPath
     */
    public AbstractSubscriber(ConfNamespace ns, String path) {
        // The defaults give running priority 1 and operational priority 2, with recursion on.
        this(1, 2, true, ns, path);
    }

    /**
     * Initializing the subscription. The priority defines the order between subscribers.
     */
    public void init() {
        try {
            // Both the running and the operational subscription share one socket, so one read loop
            // serves both; subscribeDone must come after every subscribe call.
            sub = cdb.newSubscription();
            String keypath = path.asKeyPath();
            sub.subscribe(this.runningPriority, ns, keypath);
            sub.subscribe(CdbSubscriptionType.SUB_OPERATIONAL, this.operationalPriority, ns, keypath);
            sub.subscribeDone();

        } catch (Exception e) {
            throw new MaapiChannelException("Failed to subscribe", e);
        }
    }

    public void finish() throws Exception {
        try {
            if (cdb != null) {
                // Closing the socket makes the blocking read in run fail, which ends the read
                // loop.
                cdb.getSocket().close();
            }
        } catch (Exception e) {
            logger.trace("Handled exception", e);
        }
        try {
            ResourceManager.unregisterResources(this);
        } catch (IllegalAccessException iae) {
            logger.error("Failed to unregister resources", iae);
        }
    }

    private static int readerCalls = 0;

    /**
     * Read data
     */
    public void run() {
        // Loops until the subscription socket closes or a read fails; closed selector, socket
        // errors and EOF are treated as a normal shutdown and end the loop quietly.
        while (true) {
            int[] points;
            try {
                points = sub.read();
            } catch (ClosedSelectorException | SocketException e) {
                logger.trace("Handled exception", e);
                return;
            } catch (Exception e) {
                if (e.getCause() instanceof EOFException) {
                    logger.trace("Handled exception", e);
                    return;
                }
                logger.error("Failed to read from Subscription", e);
                return;
            }

            List<Request> requests = new ArrayList<>();
            Cdb cdb = null;
            try {
                // A new Cdb connection is opened for each notification, separate from the one the
                // subscription uses, and closed once the notification is read.
                cdb = NcsUtil.newCdb();
                CdbSession session = cdb.startSession(CdbDBType.CDB_PRE_COMMIT_RUNNING);

                Time.getInstance().set(logger, Level.ERROR, "READER");

                for (int item : points) {
                    // Modifications are fetched from the head of the subscribed path, so the
                    // reader tree is rooted there and not at the full path.
                    String basepath = path.getHead().asKeyPath();
                    List<ConfXMLParam> result = sub.getModifications(item,
                            CdbGetModificationFlag.CDB_GET_MODS_INCLUDE_LISTS, basepath);

                    ResultReader oldValueReader = ResultReader.fromPath(basepath);
                    ResultReader parent = oldValueReader;

                    for (int i = 0; i < result.size(); i++) {
                        ConfXMLParam confXMLParam = result.get(i);

                        String tag = confXMLParam.getTag();

                        ConfETuple tuple = (ConfETuple) confXMLParam.encode();

                        if (tuple.elementAt(1) instanceof ConfEAtom) {
                            String cmd = tuple.elementAt(1).toString();
                            switch (cmd) {
                                case "start":
                                case "delete":
                                    // Adding elements is the same as reading them.
                                    // Deleting entries require that they are read again,
                                    // which is allowed for modified entries and deleted entries.
                                    ResultReader.ChangeType type = ResultReader.ChangeType.UPDATED;
                                    if (!cmd.equals("start")) {
                                        type = ResultReader.ChangeType.DELETED;
                                    }

                                    // A deleted container is marked deleted; any other node
                                    // takes its parent's change type.
                                    ResultReader container = parent.go(tag);
                                    container.setChangeType(type == ResultReader.ChangeType.DELETED && !container.isList()
                                            ? type : parent.getChangeType());
                                    parent = container;

                                    if (parent.isList()) {
                                        // two or more keys could jump past the keys if we don't handle it
                                        MaapiSchemas.CSNode[] keys = parent.getNode().getKeys().toArray(new MaapiSchemas.CSNode[0]);
                                        if (keys.length != 0) {
                                            ConfValue[] keyValues = new ConfValue[keys.length];
                                            // The key leaves of a list entry follow its "start"
                                            // tag in the modification list in schema key order, so
                                            // the next keys.length params are taken as the key
                                            // values; for a two-key list starting at index i, the
                                            // keys are at i+1 and i+2. For a started entry the
                                            // loop index i is not advanced, so the key params are
                                            // later also handled as ordinary leaf values of the
                                            // entry; a deleted entry has no new values, so its
                                            // keys are stepped past below.
                                            for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
                                                keyValues[keyIndex] = (ConfValue) result.get(i + 1 + keyIndex).getValue();
                                            }
                                            ResultReader listElement = parent.elem(new ConfKey(keyValues));
                                            // The index of the entry in the pre-commit running
                                            // session; -1 means the entry did not exist before
                                            // this transaction, which is what marks it as
                                            // CREATED below.
                                            int cdbListIndex = session.index(listElement.asConf());
                                            readerCalls++;
                                            if (type == ResultReader.ChangeType.DELETED) {
                                                // Register that the list element is deleted
                                                // but keep the cdb-list-index. The list
                                                // index, if found, is used to find the previous
                                                // data for the current list index
                                                listElement.setChangeType(ResultReader.ChangeType.DELETED, cdbListIndex);
                                                i += keys.length;

                                                // Deleted list entries can be read into the reader again.
                                                // It will contain all values for that entry, including key and values
                                                // for all attributes.
                                                if (readDeletedListEntries) {
                                                    // The whole schema subtree of the deleted entry is
                                                    // registered for reading, so the old values of every
                                                    // leaf, not only the keys, are reported as deleted.
                                                    MaapiReader.initFromSchemaNode(listElement,
                                                            SchemaUtil.getSchemaNode(listElement.asTag()), false);
                                                }

                                            } else {
                                                if (cdbListIndex == -1) {
                                                    listElement.setChangeType(ResultReader.ChangeType.CREATED);
                                                } else {
                                                    listElement.setChangeType(ResultReader.ChangeType.UPDATED, cdbListIndex);
                                                }
                                            }
                                            parent = listElement;
                                        }
                                    }
                                    break;
                                // A "stop" closes either a container or a list entry; a list entry
                                // sits one level below its list node, so two levels must be popped
                                // to return to the element that held the list.
                                case "stop":
                                    // Without this extra step, parent would be left on the list
                                    // node and later siblings would attach beneath the wrong node.
                                    if (parent.isListElement()) {
                                        parent = parent.getParent();
                                    }
                                    parent = parent.getParent();
                                    break;
                            }

                        } else {
                            ConfXMLParamValue val = (ConfXMLParamValue) confXMLParam;
                            ConfObject value = val.getValue();
                            // An empty leaf carries a ConfTag rather than a value, so it is
                            // registered as a leaf to read and gets no new value.
                            if (value instanceof ConfTag &&
                                    SchemaUtil.getSchemaNode(parent.asTag() + "/" + val.getTag()).isEmptyLeaf()) {
                                // This is an empty leaf. We cannot read it the regular way
                                parent.get(val.getTag());
                            } else {
                                parent.setValue(val.getTag(), (ConfValue) value);
                            }
                        }

                    }

                    readerCalls++;
                    // ... and read the old values back!
                    oldValueReader.read(session);

                    Time.getInstance().printDifference(logger, Level.ERROR, "READER", "old value reader read");

                    // The requests list is shared across all subscription points of one read, so
                    // requests gather across points and the logged count is cumulative.
                    oldValueReader.getChanges(requests);

                    Time.getInstance().printDifference(logger, Level.ERROR, "READER", "requestList compiled");

                    logger.error("read requests: " + requests.size());
                    Time.getInstance().printAndRemove(logger, Level.ERROR, "READER");
                }


                // Requests are handled on a separate thread so the subscription can be synced at
                // once; handleRequest therefore runs after the commit goes on and must not expect
                // to block it.
                Thread t = new Thread(new RequestHandler(requests));
                t.start();
            } catch (Exception e) {
                logger.error("Subscription error", e);
            } finally {
                try {
                    if (cdb != null)
                        cdb.getSocket().close();
                } catch (IOException e) {
                    logger.trace("Handled exception", e);
                }
            }

            // The sync is sent even when processing failed, so CDB is never left waiting on this
            // subscriber; DONE_PRIORITY releases only this priority level.
            sync(CdbSubscriptionSyncType.DONE_PRIORITY);

            logger.error("reader calls: " + readerCalls);
            // readerCalls is static, so the count is shared by every subscriber instance and reset
            // after each read cycle.
            readerCalls = 0;

        }
    }

    private void sync(CdbSubscriptionSyncType type) {
        try {
            if (sub != null) {
                sub.sync(type);
            }
        } catch (ConfException | IOException e) {
            logger.error("Subscription error - could not sync", e);
        }
    }

    /**
     * Collects a Request for each diff callback into the list passed as the state; ITER_RECURSE or
     * ITER_CONTINUE is picked by the recurse flag given at construction.
     */
    private class Iter implements CdbDiffIterate {
        int count = 0;

        public DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op, ConfObject oldValue,
                                             ConfObject newValue, Object state) {

            List<Request> requests = (ArrayList<Request>) state;
            requests.add(new Request(kp, op));
            count++;

            return recurse ? DiffIterateResultFlag.ITER_RECURSE : DiffIterateResultFlag.ITER_CONTINUE;
        }

    }

    /**
     * Handles one batch of requests on its own MaapiChannel, which is closed when the batch is
     * done.
     */
    private class RequestHandler implements Runnable {

        private final List<Request> requests;

        private RequestHandler(List<Request> requests) {
            this.requests = requests;
        }

        @Override
        public void run() {
            try (MaapiChannel maapiChannel = new MaapiChannel()) {
                ConfValue haMode = maapiChannel.getElem(HA_MODE_PATH);
                if (haMode != null && haMode instanceof ConfEnumeration) {
                    String haModeStr = ConfEnumeration.getLabelByEnum(HA_MODE_PATH, (ConfEnumeration) haMode);
                    // On an HA slave the whole batch is dropped, so handleRequest only runs on a
                    // node that is not a slave; if the mode cannot be read, the requests are
                    // handled.
                    if (haModeStr.equalsIgnoreCase("slave")) {
                        logger.trace("HA mode is slave. Will not trigger subscriber.");
                        return; // We will not call handleRequest when not master
                    }
                }

                for (Request r : requests) {
                    logger.debug("Handle request: " + r.toString());
                    // A request that fails is logged; the rest of the notification is still handled.
                    try {
                        handleRequest(maapiChannel, r);
                    } catch (Exception e) {
                        logger.error("Failed to handle request: " + r, e);
                    }
                }
            } catch (MaapiChannelException e) {
                logger.error("Maapi channel error", e);
            } catch (Exception e) {
                logger.error("RequestHandler Exception", e);
            }
        }
    }

    /**
     * You have to implement this method.
     * @param channel - a channel created especially for this thread
     * @param request - the request to handle
     */
    protected abstract void handleRequest(MaapiChannel channel, Request request);

    /**
     * A reader that collects the new values of a modification and reads the
     * previous values back from CDB.
     */
    public static class ResultReader extends MaapiReader {

        public enum ChangeType {
            UPDATED,
            CREATED,
            DELETED;

            /**
             * Maps the reader's change type onto the diff iterator flag that handleRequest
             * receives.
             */
            public DiffIterateOperFlag getDiffIterateFlag() {
                switch (this) {
                    case UPDATED:
                        return DiffIterateOperFlag.MOP_MODIFIED;
                    case CREATED:
                        return DiffIterateOperFlag.MOP_CREATED;
                    case DELETED:
                        return DiffIterateOperFlag.MOP_DELETED;
                    default:
                        throw new IllegalStateException(this + " is not a handled state in ChangeType");
                }
            }
        }

        /**
         * The CDB list index from the pre-commit session, or -1 when none was found or none
         * applies.
         */
        private int cdbInstance;
        private ChangeType changeType = ChangeType.UPDATED;
        private Map<String, ConfValue> newValueMap = new HashMap<>();

        public ResultReader(MaapiReader parent, boolean allListElements) {
            super(parent, allListElements);
        }

        public ResultReader(boolean root, String prefix, String element) {
            super(root, prefix, element);
        }

        public ResultReader(MaapiPath parent) {
            super(parent);
        }

        public ResultReader(MaapiPath parent, String element) {
            super(parent, element);
        }

        public ResultReader(MaapiPath parent, String prefix, String element) {
            super(parent, prefix, element);
        }

        /**
         * Must be used instead of parent.setValue when reading in reader
         * @param leaf
         * @param value
         */
        public void setValue(String leaf, ConfValue value) {
            // New values are kept apart from valueMap so that getChanges can compare them with the
            // old values read later.
            newValueMap.put(leaf, value);
            leafList.add(leaf);
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public void setChangeType(ChangeType changeType) {
            setChangeType(changeType, -1);
        }

        public void setChangeType(ChangeType changeType, int cdbInstance) {
            this.changeType = changeType;
            this.cdbInstance = cdbInstance;
        }

        /**
         * Compares the new values with the old ones and adds one request per differing leaf of
         * this node, then recurses into the children. If every leaf has both values and they are
         * all equal, nothing is added. A leaf with only one side present is still reported, with a
         * null new or old value.
         */
        public void getChanges(List<Request> requestList) {
            // Skip all things related to lists
            if (!isList()) {
                // List nodes are skipped because their leaves live on the list entry nodes beneath
                // them.
                if (newValueMap.size() != 0 || valueMap.size() != 0) {
                    Map<String, Boolean> keyMap = new HashMap<>();
                    for (String key : newValueMap.keySet()) {
                        keyMap.put(key, Boolean.TRUE);
                    }
                    for (String key : valueMap.keySet()) {
                        keyMap.put(key, Boolean.TRUE);
                    }

                    boolean equals = true;
                    // Check if all values in newValueMap have the exact same value in old
                    for (String leaf : keyMap.keySet()) {
                        ConfValue newValue = newValueMap.get(leaf);
                        ConfValue oldValue = valueMap.get(leaf);

                        if (newValue == null || oldValue == null || !newValue.equals(oldValue)) {
                            equals = false;
                            break;
                        }
                    }

                    // Skip if data is equal
                    if (!equals) {
                        for (String leaf : keyMap.keySet()) {
                            ConfValue newValue = newValueMap.get(leaf);
                            ConfValue oldValue = valueMap.get(leaf);

                            if (newValue == null && oldValue == null) {
                                continue;
                            }

                            ConfObject[] kp = asKP(leaf);
                            if (kp != null) {
                                // Every leaf of a changed node is reported, including leaves whose
                                // value did not change.
                                requestList.add(new Request(kp, getChangeType().getDiffIterateFlag(), newValue, oldValue));
                            } else {
                                logger.error("Unknown leaf: " + leaf + ", in tagpath: " + asTag());
                            }
                        }
                    }
                }
            }

            for (MaapiPath mp : getChildren()) {
                ResultReader rr = (ResultReader) mp;
                rr.getChanges(requestList);
            }
        }

        /**
         * Read values from CDB
         *
         * @param session
         * @return the root reader
         * @throws IOException
         * @throws ConfException
         */
        public ResultReader read(CdbSession session)
                throws IOException, ConfException {

            // Reading always starts from the root of the tree, whichever node it is called on.
            ResultReader context = this;

            // Go to root node
            while (context.parent != null) {
                context = (ResultReader) context.parent;
            }

            // Should we loop through all children?
            if (context.element == null && context.node == null && context.key == null) {

                // Yes!

                List<MaapiPath> childList = new ArrayList<>();
                for (MaapiPath child : context.children) {
                    ResultReader readerChild = (ResultReader) child;

                    read(session, readerChild);
                    childList.add(readerChild);
                }
                context.children = childList;

            } else {
                // Reading data for only a given path
                read(session, context);
            }

            return context;
        }

        /**
         * Read the values of a node from CDB
         *
         * @param session
         * @param context
         * @throws IOException
         * @throws ConfException
         */
        private void read(CdbSession session, ResultReader context)
                throws IOException, ConfException {

            String basePath = context.asKeyPath();

            List<ConfXMLParam> params = new ArrayList<>();
            context.compile(session, true, basePath, params);
            ConfXMLParam[] result = params.toArray(new ConfXMLParam[params.size()]);

            // getValues fills the params in place of the ConfParamIndex placeholders set in
            // compile; applyResult resolves them by position, so the param order must not change
            // between compile and here.
            result = session.getValues(result, basePath);
            context.applyResult(result);

            // After reading, the node is marked read-only, which changes how printTree shows it.
            context.setReadOnly();
        }

        protected void compile(CdbSession session, boolean compilationRoot, String parentPath, List<ConfXMLParam> list)
                throws IOException, ConfException {

            // A list has no single keypath to read from, so the compilation root must be a
            // container or a list entry.
            if (compilationRoot && this.isList()) {
                throw new MaapiPathException("Root element can not be a list.");
            }

            String keypath;
            // A list entry's parent path already ends with its keys, so the element name is not
            // appended again.
            if (compilationRoot || this.isListElement()) {
                // In case of compilationRoot there is no slash but slash exists in parentPath
                // when we end at a list element
                keypath = parentPath;
            } else {
                keypath = parentPath + "/" + element;
            }

            // we don't care about created elements, newValues contains all data anyway
            if (changeType == ChangeType.CREATED) {
                return;
            }

            // The "cdb" param tells getValues to read this subtree at the given list index, which
            // reaches the pre-commit data of moved or deleted entries; with -1, no earlier index
            // applies.
            if (!this.isList() && !compilationRoot) {
                // Needed to retrieve data from an earlier point in time (list-index)
                list.add(ConfXmlUtil.createParam("cdb", keypath, null, this.cdbInstance));
            }

            // Add list keys first
            if (this.isListElement()) {
                List<MaapiSchemas.CSNode> keyNameList = node.getKeys();
                ConfObject[] keyValues = key.elements();

                // The number of keys must match the schema, or the key params would fall out of
                // step with the schema.
                if (keyNameList.size() != keyValues.length) {
                    throw new IllegalStateException("List on kp: " + keypath + ", requires " + keyNameList + " keys. Found: " + keyValues.length + " key values.");
                }

                for (int i = 0; i < keyNameList.size(); i++) {
                    MaapiSchemas.CSNode keyName = keyNameList.get(i);
                    ConfObject keyValue = keyValues[i];

                    // This also needs to be added to the value map to be persisted in this
                    // node if compiled again
                    valueMap.put(keyName.getTag(), (ConfValue) keyValue);
                    list.add(ConfXmlUtil.createParam("value", keypath + "/" + keyName.getTag(), keyValue));
                }
            }

            Map<String, Boolean> choiceMap = null;
            if (node.getChoices() != null) {
                choiceMap = new HashMap<>();
                for (MaapiSchemas.CSChoice choice : node.getChoices()) {
                    choiceMap.put(choice.getTag(), Boolean.TRUE);
                }
            }

            // Loop through all leafs
            if (leafList.size() != 0) {
                for (String leaf : leafList) {
                    if (choiceMap != null && choiceMap.containsKey(leaf)) {
                        // A choice is stored as the tag of its selected case
                        ConfTag selectedCase = (ConfTag) session.getCase(leaf, asConf());
                        readerCalls++;
                        if (selectedCase != null) {
                            valueMap.put(leaf, new ConfBuf(selectedCase.getTag()));
                        } else {
                            valueMap.put(leaf, null);
                        }
                    } else {
                        // *****************************************************
                        // Here we keep the index towards the value in the list
                        // instead of the value itself. The value is read in a
                        // second step
                        // *****************************************************
                        valueMap.put(leaf, new ConfParamIndex(list.size()));
                        list.add(ConfXmlUtil.createParam("leaf", keypath + "/" + leaf));
                    }
                }
            }

            // Loop through all children
            if (children.size() != 0) {
                for (MaapiPath child : children) {
                    ResultReader reader = (ResultReader) child;

                    // For all other child nodes the parent path is "keypath" & "{listkeys}""
                    String kp = keypath;
                    if (key != null) {
                        // Child paths of a list entry need the entry's key appended, as in list{k1
                        // k2}/child.
                        kp += key.toString();
                    }

                    reader.compile(session, false, kp, list);
                }
            }

            // And finally a stop element
            if (!this.isList() && !compilationRoot) {
                list.add(ConfXmlUtil.createParam("stop", keypath));
            }
        }

        public static ResultReader fromPath(ConfPath path) {
            return (ResultReader) MaapiReader.fromPath(ResultReader.class, path.toString());
        }

        public static ResultReader fromPath(ConfObject[] parts) {
            return (ResultReader) MaapiReader.fromPath(ResultReader.class, parts);
        }

        public static ResultReader fromPath(String keypath) {
            return (ResultReader) MaapiReader.fromPath(ResultReader.class, keypath);
        }

        /**
         * Print ResultReader tree
         *
         * @param node
         */
        public static void printTree(ResultReader node) {
            printTree("  ", logger, Level.DEBUG, node);
        }

        /**
         * Print ResultReader tree
         *
         * @param logger
         * @param level
         * @param node
         */
        public static void printTree(Logger logger, Level level, ResultReader node) {
            printTree("  ", logger, level, node);
        }

        /**
         * Lists print as "*", list entries by key, and containers by name; a presence container
         * that is absent is marked ";x". Values read are shown once read-only, otherwise the leaf
         * names that were asked for.
         */
        private static void printTree(String offset, Logger logger, Level level, ResultReader node) {
            if (logger.isEnabledFor(level)) {
                if (node.isAllListElements()) {
                    if (node.isReadOnly()) {
                        logger.log(level, node.getChangeType() + " " + offset + "* " + node.valueMap);
                    } else {
                        logger.log(level, node.getChangeType() + " " + offset + "* " + node.leafList);
                    }
                } else if (node.isListElement()) {
                    if (node.isReadOnly()) {
                        logger.log(level, node.getChangeType() + " " + offset + node.key + " " + node.valueMap);
                    } else {
                        logger.log(level, node.getChangeType() + " " + offset + node.key + " " + node.leafList);
                    }
                } else {
                    if (node.isReadOnly()) {
                        if (node.isPresenceContainer()) {
                            logger.log(level, node.getChangeType() + " " + offset + node.element + " [P" + (node.presenceContainerExists ? "" : ";x") + "]: " + node.valueMap);
                        } else {
                            logger.log(level, node.getChangeType() + " " + offset + node.element + ": " + node.valueMap);
                        }
                    } else {
                        logger.log(level, node.getChangeType() + " " + offset + node.element + ": " + node.leafList);
                    }

                }
            }
            for (MaapiPath child : node.children) {
                printTree(offset + "  ", logger, level, (ResultReader) child);
            }

        }


        // **************** Overrides and wrappers for MaapiReader ****************

        @Override
        public ResultReader go(String element) {
            // A child takes the change type of its parent, so a whole deleted subtree reports
            // DELETED unless a list entry sets its own type.
            ResultReader child = (ResultReader) super.go(element);
            child.setChangeType(getChangeType());
            return child;
        }

        @Override
        public ResultReader go(String prefix, String element) {
            ResultReader child = (ResultReader) super.go(prefix, element);
            child.setChangeType(getChangeType());
            return child;
        }

        @Override
        public ResultReader getParent() {
            return (ResultReader) super.getParent();
        }

        @Override
        public ResultReader getParent(String name) {
            return (ResultReader) super.getParent(name);
        }

        @Override
        public ResultReader getParent(String parent, boolean getListNodeOfInstance) {
            return (ResultReader) super.getParent(parent, getListNodeOfInstance);
        }

        @Override
        public ResultReader leafs(String... leafsToGet) {
            return (ResultReader) super.leafs(leafsToGet);
        }

        @Override
        public ResultReader elem(ConfObject... keys) {
            return (ResultReader) super.elem(keys);
        }

        @Override
        public ResultReader elem(String... keys) {
            return (ResultReader) super.elem(keys);
        }

        @Override
        public ResultReader elem(ConfKey key) {
            return (ResultReader) super.elem(key);
        }

        @Override
        public ResultReader all(String... leafsToGet) {
            return (ResultReader) super.all(leafsToGet);
        }

        @Override
        public ResultReader all() {
            return (ResultReader) super.all();
        }

        @Override
        public ResultReader read(Maapi maapi, int th) {
            return (ResultReader) super.read(maapi, th);
        }

        @Override
        public ResultReader read(MaapiChannel channel) {
            return (ResultReader) super.read(channel);
        }


    }
}
