package se.mivinia.common.nso.path;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.ConfXmlUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.schema.SchemaUtil;

/**
 * Adds changes to the MAAPI API using KeyPaths. This class provides methods for streaming multiple configuration changes
 * to the MAAPI API by special values to delete and set data.
 * <br/>
 * The changes are written to NSO using the <i>setValues</i> function in the MAAPI API.
 * <br/>
 * For initial write use the static method {@link #goAs(Boolean, String, String)} to set the init root node. Then use {@link #go(String)}
 * to create hierarchy of child nodes, defaults to current namespace prefix.
 * <pre>
 * {@code MaapiWriter.goAs(true, "ipsec", "ipsec")
 * 	.go("groups")
 * 	.go("group")
 * 	.elem(new ConfBuf("Sweden"))
 * 	.go("local-identity")
 * 	.set("id", address)
 * 	.write();
 * }
 * </pre>
 * To modify a list entry {@link #elem(ConfObject...)}, there are other variants that take String or ConfKey.
 */
public class MaapiWriter extends MaapiPath {
	private static final Logger logger = Logger.getLogger(MaapiWriter.class);

	/**
	 * Use this class to delete something like a leaf.
	 */
	public final static ConfNoExists CONF_NO_EXISTS = new ConfNoExists();

	/**
	 * If this list node contains a list template.
	 */
	protected boolean allListElements;

	/**
	 * Delete this node and all children.
	 */
	protected boolean delete = false;

	/**
	 * Holds leaf values added
	 */
	protected Map<String, ConfValue> valueMap = new HashMap<>();

	/**
	 * Looked up by reflection since Maapi.sharedSetValues is not available in every Maapi version.
	 */
	private static Method SHARED_SET_VALUES = null;
	static {
		try {
			// The method is looked up once when the class loads. If it is null, every sharedWrite
			// uses the per-element fallback.
			SHARED_SET_VALUES = Maapi.class.getMethod("sharedSetValues", int.class, ConfXMLParam[].class, boolean.class, ConfPath.class);
			logger.info("Support for Maapi.sharedSetValues found.");
		}
		catch (NoSuchMethodException e) {
			// not available, shared writes fall back to element-wise shared create and set
		}
	}
	
	protected MaapiWriter(boolean root, String prefix, String element) {
		super(root, prefix, element);
	}

	protected MaapiWriter(MaapiPath parent) {
		super(parent);
	}

	protected MaapiWriter(MaapiPath parent, String element) {
		super(parent, element);
	}

	protected MaapiWriter(MaapiPath parent, String prefix, String element) {
		super(parent, prefix, element);
	}

	protected MaapiWriter() {
		super();
	}

	protected MaapiWriter(MaapiWriter parent, boolean allListElements) {
		super(parent);
		this.allListElements = allListElements;
	}

	@Override
	public MaapiWriter getParent() {
		return (MaapiWriter) super.getParent();
	}

	@Override
	public MaapiWriter getParent(String name) {
		return (MaapiWriter) super.getParent(name);
	}

	@Override
	public MaapiWriter getParent(String parent, boolean getListNodeOfInstance) {
		return (MaapiWriter) super.getParent(parent, getListNodeOfInstance);
	}

	public ConfValue get(String leaf) {
		return valueMap.get(leaf);
	}

	/**
	 * Set a leaf value from a ConfValue
	 * @param leaf
	 * @param value
	 * @return
	 */
	public MaapiWriter set(String leaf, ConfValue value) {
		// A list node only groups elements. Leaf values are attached either to a keyed element, by
		// way of elem(), or to the all() template, which isList() does not count as a list.
		if (!isListElement() && isList())
			throw new IllegalStateException("A List can not contain values, use elem() to go to a list element.");

		valueMap.put(leaf, value);
		return this;
	}

	/**
	 * Set a leaf value from a String
	 * @param leaf
	 * @param value
	 * @return
	 */
	public MaapiWriter set(String leaf, String value) {
		// The leaf's schema type is looked up from the full keypath so that the string can be
		// parsed into the typed ConfValue. A leaf that is not in the schema is rejected.
		String leafpath = asKeyPath() + '/' + leaf;
		MaapiSchemas.CSNode schemaNode = SchemaUtil.getSchemaNode(leafpath);
		if (schemaNode == null)
			throw new IllegalArgumentException("Unable to locate schema for leaf: " + leafpath);

		return set(leaf, SchemaUtil.stringToValue(schemaNode.getType(), value));
	}

	/**
	 * Set a leaf value from a ConfValue with custom namespace (prefix)
	 * @param prefix
	 * @param leaf
	 * @param value
	 * @return
	 */
	public MaapiWriter set(String prefix, String leaf, ConfValue value) {
		if (!isListElement() && isList())
			throw new IllegalStateException("A List can not contain values, use elem() to go to a list element.");

		// Prefixed leaves are stored as "prefix:leaf". compile appends that text straight to the
		// keypath.
		valueMap.put(prefix + ':' + leaf, value);
		return this;
	}

	/**
	 * Set a leaf value from an Enumeration label
	 * @param leaf
	 * @param label
	 * @return
	 */
	public MaapiWriter setEnum(String leaf, String label) {
		if (!isListElement() && isList())
			throw new IllegalStateException("A List can not contain values, use elem() to go to a list element.");

		// The enumeration is resolved against the tag path and not the keypath, so the list keys
		// are not part of the lookup.
		valueMap.put(leaf, SchemaUtil.getEnumerationValue(asTag() + '/' + leaf, label));
		return this;
	}

	/**
	 * Set a leaf value from an Enumeration label
	 * @param prefix
	 * @param leaf
	 * @param label
	 * @return
	 */
	public MaapiWriter setEnum(String prefix, String leaf, String label) {
		if (!isListElement() && isList())
			throw new IllegalStateException("A List can not contain values, use elem() to go to a list element.");

		valueMap.put(prefix + ':' + leaf, SchemaUtil.getEnumerationValue(asTag() + '/' + prefix + ':' + leaf, label));
		return this;
	}

	public static MaapiWriter goAs(Boolean root, String prefix, String element) {
		return new MaapiWriter(root, prefix, element);
	}

	/**
	 * Will create a default root
	 * @param prefix
	 * @param element
	 * @return
	 */
	public static MaapiWriter goAs(String prefix, String element) {
		return goAs(true, prefix, element);
	}

	public static MaapiWriter fromPath(ConfPath path) {
		try {
			return (MaapiWriter) fromPath(MaapiWriter.class, path.getKP());
		} catch (ConfException e) {
			throw new MaapiPathException("Unable to handle ConfPath", e);
		}
	}

	public static MaapiWriter fromPath(ConfObject[] parts) {
		return (MaapiWriter) fromPath(MaapiWriter.class, parts);
	}

	public static MaapiWriter fromPath(String keypath) {
		return (MaapiWriter) fromPath(MaapiWriter.class, keypath);
	}

	@Override
	public MaapiWriter go(String element) {
		return (MaapiWriter) super.go(element);
	}

	@Override
	public MaapiWriter go(String prefix, String element) {
		return (MaapiWriter) super.go(prefix, element);
	}

	/**
	 * Set a list associated with this list node, using a list key.
	 * @param keys
	 * @return
	 */
	@Override
	public MaapiWriter elem(String... keys) {
		if (!isList()) throw new IllegalStateException("You can not add list element to path " + asKeyPath());
		ConfKey key = createConfKey(keys);
		return elem(key);
	}

	@Override
	public MaapiWriter elem(ConfObject... keys) {
		return elem(new ConfKey(keys));
	}

	@Override
	public MaapiWriter elem(ConfKey key) {
		MaapiWriter listElement = null;
		for (MaapiPath child : children) {
			MaapiWriter writer = (MaapiWriter) child;
			// A child that is already marked for delete is never reused. Calling elem() with the
			// same key after del() adds a second node, which is how a delete followed by a create
			// of the same entry is expressed. When several matching children exist, the last one
			// wins.
			if (writer.key != null && writer.key.equals(key) && !writer.delete) {
				listElement = writer;
			}
		}

		if (listElement == null) {
			// Built as this writer's own class, so subclasses keep their type for list entries.
			listElement = (MaapiWriter) newInstance(getClass(), new Class[]{MaapiPath.class}, new Object[]{this});
			children.add(listElement);
			listElement.key = key;
		}

		return listElement;
	}

	@Override
	protected MaapiPath getChild(ConfKey key) {
		// Template nodes have no key and are skipped before child.key is read.
		for (MaapiPath child : children) {
			if (!((MaapiWriter)child).allListElements 
					&& child.key.equals(key)) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Set to all listelements if default configuration (delete or set).
	 * @return
	 */
	public MaapiWriter all() {
		// Only one template node exists per list: a second call returns the same one. Its settings
		// apply to every entry of the list that exists in NSO when the write runs.
		if (!isList()) throw new IllegalStateException("All can not be used on a Container or List element.");
		for (MaapiPath child : children) {
			MaapiWriter writer = (MaapiWriter) child;
			if (writer.isAllListElements()) return writer;
		}
		MaapiWriter all = new MaapiWriter(this, true);
		children.add(all);

		return all;
	}

	@Override
	public boolean isList() {
		// A template node shares its schema node with the list, so it is excluded here. Otherwise
		// it would be treated as a list and would refuse set().
		return super.isList() && !isAllListElements();
	}

	@Override
	public boolean isListElement() {
		return !isAllListElements() && super.isListElement();
	}

	public boolean isAllListElements() {
		return allListElements;
	}

	/**
	 * Check if this node should be deleted.
	 * @return
	 */
	public boolean isDeleted() {
		return delete;
	}

	/**
	 * Delete this node and any child node.
	 * @param deleteElement
	 * @return this
	 */
	public MaapiWriter setDelete(boolean deleteElement) {
		this.delete = deleteElement;
		return this;
	}

	/**
	 * Delete this node and any child node.
	 * 
	 * @return this
	 */
	public MaapiWriter del() {
		setDelete(true);
		return this;
	}

	/**
	 * Delete leaf
	 */
	public MaapiWriter delLeaf(String leaf) {
		// CONF_NO_EXISTS in the value map is written as a leaf delete by setValues. The single
		// shared instance is what valuesToString uses to recognise deletes.
		valueMap.put(leaf, CONF_NO_EXISTS);
		return this;
	}

	/**
	 * Delete leaf
	 */
	public MaapiWriter deleteLeaf(String leaf) {
		valueMap.put(leaf, CONF_NO_EXISTS);
		return this;
	}

	/**
	 * Delete a set of leafs
	 */
	public MaapiWriter delLeafs(String... leafs) {
		for (String leaf : leafs)
			valueMap.put(leaf, CONF_NO_EXISTS);

		return this;
	}

	/**
	 * Delete a set of leafs
	 */
	public MaapiWriter deleteLeafs(String... leafs) {
		for (String leaf : leafs)
			valueMap.put(leaf, CONF_NO_EXISTS);

		return this;
	}

	public Iterator<? extends MaapiWriter> iterator() {
		if (node.isList()) {
			// The iterator runs over a copy, so callers can add elements while iterating without a
			// ConcurrentModificationException. It includes any template node and any elements
			// marked for delete.
			return new ArrayList<MaapiWriter>(
					Arrays.asList(children.toArray(new MaapiWriter[children.size()])))
					.iterator();
		}

		throw new IllegalStateException("Unable to iterate current element, it is not of type List");
	}

	/**
	 * Request a write
	 */
	public void write() {
		// Both the begin and the commit belong to this channel. Closing it at the end of
		// try-with-resources is the only source of IOException that is handled.
		try (MaapiChannel channel = new MaapiChannel()) {
			channel.startWriteTransaction();
			write(channel);
			channel.commit();
		}
		catch (IOException e) {
			throw new MaapiChannelException("Unable to close MaapiChannel", e);
		}
	}

	/**
	 * Write this tree of changes to the MAAPI API.
	 * @param channel
	 */
	public void write(MaapiChannel channel) {
		boolean doCommit = false;
		// The transaction is started and committed here only when the caller has neither an
		// external nor an already started write transaction. Otherwise committing is left to the
		// owner of the transaction.
		if ((!channel.isExternalTransaction()) && (!channel.isWriteTransactionStarted())) {
			channel.startWriteTransaction();
			doCommit = true;
		}
		
		write(channel.getMaapi(), channel.getTransactionId());
		
		if (doCommit)
			channel.commit();
	}

	/**
	 * Write this tree of changes to the MAAPI API.
	 * @param maapi
	 * @param transactionId
	 */
	public void write(Maapi maapi, int transactionId) {
		// The write always starts from the tree root, whichever node it is called on, so one call
		// writes every change in the tree.
		MaapiWriter context = this;
		while (context.parent != null)
			context = (MaapiWriter) context.parent;

		String basePath = context.asKeyPath();
		
		if (logger.isTraceEnabled()) {
			logger.trace("WRITE Request tree:");
			printTree(logger, Level.TRACE, context);
		}
		// buildTree changes the tree in place: it removes template nodes and adds elements for
		// keys in NSO. Calling write twice on the same tree therefore expands templates only the
		// first time.
		context.buildTree(new MaapiChannel(maapi, transactionId), context, null);
		
		if (logger.isTraceEnabled()) {
			logger.trace("WRITE Inflated tree:");
			printTree(logger, Level.TRACE, context);
		}

		List<ConfXMLParam> params = new ArrayList<>();

		// starts the compilation. operation begins at the compilation root
		// normally the MaapiWriter root node
		context.compile(true, basePath, params);

		ConfXMLParam[] setStructure = params.toArray(new ConfXMLParam[params.size()]);

		try {
			maapi.setValues(transactionId, setStructure, basePath);
		}
		catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to getValues", e);
		}
	}

	/**
	 * Write this tree of changes using shared set, creating back pointers.
	 */
	public void sharedWrite() {
		sharedWrite(true);
	}

	/**
	 * Write this tree of changes using shared set in a new write transaction.
	 * 
	 * @param createBackPointer
	 */
	public void sharedWrite(boolean createBackPointer) {
		try (MaapiChannel channel = new MaapiChannel()) {
			channel.startWriteTransaction();
			sharedWrite(channel, createBackPointer);
			channel.commit();
		}
		catch (IOException e) {
			throw new MaapiChannelException("Unable to close MaapiChannel", e);
		}
	}
	
	/**
	 * Write this tree of changes using shared set, creating back pointers.
	 * 
	 * @param maapi
	 * @param transactionId
	 */
	public void sharedWrite(Maapi maapi, int transactionId) {
		sharedWrite(new MaapiChannel(maapi, transactionId), true);
	}

	/**
	 * Write this tree of changes using shared set.
	 * 
	 * @param maapi
	 * @param transactionId
	 * @param createBackPointer
	 */
	public void sharedWrite(Maapi maapi, int transactionId, boolean createBackPointer) {
		sharedWrite(new MaapiChannel(maapi, transactionId), createBackPointer);
	}
	
	/**
	 * Write this tree of changes using shared set, creating back pointers.
	 * 
	 * @param channel
	 */
	public void sharedWrite(MaapiChannel channel) {
		sharedWrite(channel, true);
	}
	
	/**
	 * Write this tree of changes using Maapi.sharedSetValues when available,
	 * otherwise using shared create and shared set per element.
	 * 
	 * @param channel
	 * @param createBackPointer
	 */
	public void sharedWrite(MaapiChannel channel, boolean createBackPointer) {
		MaapiWriter context = this;
		while (context.parent != null)
			context = (MaapiWriter) context.parent;

		String basePath = context.asKeyPath();
		context.buildTree(channel, context, null);

		List<ConfXMLParam> params = new ArrayList<>();
		
		if (SHARED_SET_VALUES != null) {
			// starts the compilation. operation begins at the compilation root
			// normally the MaapiWriter root node
			context.compile(true, basePath, params);
			ConfXMLParam[] setStructure = params.toArray(new ConfXMLParam[params.size()]);
			// Unlike write(), the shared path goes to the root node's ConfPath and not to the
			// basePath string.
			sharedSetValues(channel, setStructure, createBackPointer, context.asConf());
		}
		else {
			context.sharedWrite(channel, true, basePath, createBackPointer);
		}
	}

	/**
	 * True when this Maapi has sharedSetValues; otherwise shared writes fall back to element-wise
	 * shared create and set.
	 */
	protected static boolean hasSharedSetValues() {
		return SHARED_SET_VALUES != null;
	}

	/**
	 * Sends compiled params with Maapi.sharedSetValues; only called when hasSharedSetValues().
	 * Like the channel's own shared calls it starts the write transaction first, so the caller commits.
	 */
	protected static void sharedSetValues(MaapiChannel channel, ConfXMLParam[] setStructure, boolean createBackPointer, ConfPath path) {
		try {
			channel.startWriteTransaction();
			SHARED_SET_VALUES.invoke(channel.getMaapi(), channel.getTransactionId(), setStructure, createBackPointer, path);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped, so callers see the MAAPI exception itself and not the
			// reflection wrapper.
			throw new MaapiPathException("Unable to sharedSetValues", e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new MaapiPathException("Unable to sharedSetValues", e);
		}
	}

	/**
	 * Compiles ConfXMLParam's of this MaapiWriter. To populate the list
	 * it needs a maapi channel for list manipulation.
	 * 
	 * @param channel
	 * @return ConfXMLParam array
	 */
	public ConfXMLParam[] compile(MaapiChannel channel) {
		// This builds the tree from this node rather than from the root, so only this subtree is
		// expanded and compiled.
		List<ConfXMLParam> paramList = new ArrayList<>(30);
		String basePath = asKeyPath();
		buildTree(channel, this, null);
		compile(true, basePath, paramList);
		return paramList.toArray(new ConfXMLParam[paramList.size()]);
	}

	/**
	 * Example showing how to create a device from scratch with template.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try (MaapiChannel channel = new MaapiChannel()) {
			MaapiWriter deviceList = MaapiWriter.goAs(true, "ncs", "devices")
					.go("device");

			// Together with the deletes sorting first, this replaces every existing device with
			// only v1.
			deviceList.all().del(); // delete all devices

			MaapiWriter v1 = deviceList.elem("v1");
			v1.set("address", "10.0.0.1");
			v1.set("port", "22");
			// A null ConfValue is stored as it is and produces a value param with no value. This
			// is how an empty leaf is written.
			v1.go("device-type").set("netconf", (ConfValue) null); // sets empty tree (NULL type)
			v1.go("state").set("admin-state", "southbound-locked");
			v1.go("state").set("connection-type", "managed");
			v1.set("authgroup", "escm");
			v1.go("auth").set("username", "oss-operator").set("password", "default");
			v1.go("ssh").set("host-key-verification", "none");

			deviceList.write(channel);
		} catch (IOException e) {
			logger.error("ERROR", e);
		}
	}

	/**
	 * Build tree from list template
	 * @param channel
	 * @param node
	 * @param listElemTemplate
	 */
	private void buildTree(MaapiChannel channel, MaapiWriter node, MaapiWriter listElemTemplate) {
		if (node.isList()) {

			MaapiWriter newListElemTemplate = null;
			/* Remove list template node. (only used for initial tree building and not for actual instanciation of list elements) */
			for (MaapiPath childPath : (listElemTemplate == null 
					? node.children 
							: listElemTemplate.children)) {
				MaapiWriter child = (MaapiWriter) childPath;
				if (child.isAllListElements()) {
					newListElemTemplate = child;
					node.children.remove(child);
					break;
				}
			}
			
			// This branch runs when the parent template reached a list that has no "all" template
			// of its own. Each keyed element in the template is then merged into the element with
			// the same key on this node.
			if (newListElemTemplate == null 
					&& listElemTemplate != null 
					&& listElemTemplate.isList() 
					&& listElemTemplate.children.size() != 0) {

				// list template for node has been added, merge template for each element
				// using the same template
				for (MaapiPath templatePath : listElemTemplate.children) {
					MaapiWriter templateChild = (MaapiWriter) templatePath;
					MaapiWriter writerChild = node.elem(templateChild.getKey());
					buildTree(channel, writerChild, templateChild);
				}
			}
			else if (newListElemTemplate != null) {
				// Elements added explicitly are built first, so templates nested in them are expanded.
				for (MaapiPath childPath : new ArrayList<>(node.children)) {
					buildTree(channel, (MaapiWriter) childPath, null);
				}
				// expand template and create a list element for each existing list key in NSO
				List<ConfKey> keyList = channel.getListKeys(node);
				for (ConfKey confKey : keyList) {
					// With a delete template, every key that exists in NSO becomes a separate
					// child marked for delete. Any existing non-template child with that key is
					// kept as well, so it can be re-created after the sorted delete.
					if (newListElemTemplate.delete) {
						// getChild skips template nodes and matches on key only, so it also finds
						// children that are already marked for delete.
						if (node.getChild(confKey) != null) {
							// keep delete child for sorting
							MaapiWriter child = new MaapiWriter(node);
							node.children.add(child);
							child.key = confKey;
							child.delete = newListElemTemplate.delete;
						} else {
							// no element for this key yet, add one marked for delete
							node.elem(confKey).del();
						}
					}
					else {
						MaapiWriter child = node.elem(confKey);
						// may contain set so process children
						buildTree(channel, child, newListElemTemplate);
					}
				}
			}
			else { // no template found, process normally
				for (MaapiPath childPath : node.children) {
					MaapiWriter child = (MaapiWriter) childPath;
					buildTree(channel, child, listElemTemplate);
				}
			}
			
			/* Sort so deletes come first. */
			Collections.sort(node.children, new Comparator<MaapiPath>() {
				@Override
				public int compare(MaapiPath o1, MaapiPath o2) {
					boolean o1Delete = ((MaapiWriter)o1).delete;
					boolean o2Delete = ((MaapiWriter)o2).delete;
					// Deletes sort before non-deletes and equal entries keep their order because
					// the sort is stable. This way a list element that is deleted and then
					// re-created with the same key sends its delete before the create.
					return (o1Delete == o2Delete) ? 0 : (o1Delete ? -1 : 1);
				}
			});
		}
		else if (listElemTemplate != null) { // Merge template
			// A template merge replaces this node's delete flag. Template leaf values override
			// values already set on the node under the same leaf name.
			node.delete = listElemTemplate.delete;
			node.valueMap.putAll(listElemTemplate.valueMap);
			for (MaapiPath templChild : listElemTemplate.children) {
				// go() is given only the element name and not the template child's prefix, so the
				// merged child uses the current namespace.
				MaapiWriter child = node.go(templChild.element);

				// go down and merge with template child
				buildTree(channel, child, (MaapiWriter) templChild);
			}
		}
		else { // No template, process children
			for (MaapiPath child : node.children) {
				buildTree(channel, (MaapiWriter) child, null);
			}
		}
	}
	
	/**
	 * Compile a recursive tree structure. Used internally.
	 * @param compilationRoot
	 * @param parentPath
	 * @param list
	 */
	protected void compile(boolean compilationRoot, String parentPath, List<ConfXMLParam> list) {
		/* list elements and the compilation root use the parent path as their own */
		String keypath = (compilationRoot || isListElement())
				? parentPath 
						: parentPath + '/' + element;

		// Lists themselves are never bracketed by start and stop; only their elements and
		// containers are. The root is not bracketed because setValues is already positioned at
		// basePath.
		if (!isList() && !compilationRoot) {
			// A deleted list element emits only "delete" and skips its values and children. A
			// deleted presence container is written as a no-exists value and gets no matching
			// stop. A plain container cannot be deleted, so it is still opened with start.
			if (delete) {
				if (isListElement()) {
					list.add(ConfXmlUtil.createParam("delete", keypath));
				}
				else if (SchemaUtil.isPresenceContainer(this)) {
					// presence containers are deleted by setting no-exists
					list.add(ConfXmlUtil.createParam("value", keypath, CONF_NO_EXISTS));
				}
				else {
					list.add(ConfXmlUtil.createParam("start", keypath));
					logger.warn("Trying to delete a container: " + keypath + ", it is only possible to delete a list entry or a presence container!");
				}
			}
			else {
				/* start the element */
				list.add(ConfXmlUtil.createParam("start", keypath));
			}
		}

		if (isListElement()) {

			List<MaapiSchemas.CSNode> keyNameList = node.getKeys();
			ConfObject [] keyValues = key.elements();
			// The number of key values must equal the number of schema keys. The values are paired
			// with the key leaves in schema order.
			if (keyNameList.size() != keyValues.length)
				throw new IllegalStateException("List on kp: " + keypath + ", requires " + keyNameList + " keys. Found: " + keyValues.length + " key values.");

			for (int i = 0; i < keyNameList.size(); i++) {
				MaapiSchemas.CSNode keyName = keyNameList.get(i);
				ConfObject keyValue = keyValues[i];
				list.add(ConfXmlUtil.createParam("value", keypath + '/' + keyName.getTag(), keyValue));
			}
		}

		// A deleted node emits none of its leaves or children, because removing the node covers
		// them.
		if (!delete && valueMap.size() != 0) {
			for(Map.Entry<String, ConfValue> leaf : valueMap.entrySet()) {
				list.add(ConfXmlUtil.createParam("value", keypath + '/' + leaf.getKey(), leaf.getValue()));
			}
		}

		if (!delete && children.size() != 0) {
			for (MaapiPath child : children) {
				String kp = keypath;
				if (key != null) kp += key.toString();
				((MaapiWriter)child).compile(false, kp, list);
			}
		}
		
		// A stop is emitted for every start above. The presence-container delete wrote a value
		// instead of a start, so it gets no stop.
		if (!isList() && !compilationRoot && (!delete || !SchemaUtil.isPresenceContainer(this)))
			list.add(ConfXmlUtil.createParam("stop", keypath));
	}

	/**
	 * Write the tree recursively using shared operations:
	 * list elements are created using shared create and
	 * leafs are set using shared set.
	 * 
	 * @param channel
	 * @param compilationRoot 
	 * @param parentPath 
	 * @param createBackPointer 
	 */
	protected void sharedWrite(MaapiChannel channel, boolean compilationRoot, String parentPath, boolean createBackPointer) {
		String keypath = (compilationRoot || isListElement()) 
				? parentPath 
						: parentPath + '/' + element;

		// A list element's own path, and its leaves, are below its key, which its path from the
		// parent lacks.
		String leafPath = (isListElement() && !compilationRoot) ? keypath + key : keypath;

		// As in compile(), a deleted list element or presence container is removed and nothing
		// below a deleted node is written; a CONF_NO_EXISTS leaf is deleted.
		if (delete) {
			if (isListElement() || SchemaUtil.isPresenceContainer(this))
				channel.delete(leafPath);
			return;
		}
		if (isListElement()) {
			
			channel.sharedCreate(createBackPointer, 
					asConf());
		}

		if (valueMap.size() != 0) {
			for (Map.Entry<String, ConfValue> leaf : valueMap.entrySet()) {
				if (leaf.getValue() instanceof ConfNoExists) channel.delete(leafPath + '/' + leaf.getKey());
				else channel.sharedSetElem(leaf.getValue(), leafPath + '/' + leaf.getKey());
			}
		}

		if (children.size() != 0) {
			for (MaapiPath child : children) {
				String kp = keypath;
				if (key != null) kp += key.toString();
				((MaapiWriter)child).sharedWrite(channel, false, kp, createBackPointer);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (parent == null) {
			sb.append(getClass().getSimpleName()).append(": ").append('[');
		}

		if (parent != null) {
			sb.append(parent.toString());
			sb.append(" => [");
		}

		if (delete) sb.append("X ");

		if (element != null) sb.append("E='").append(element).append('\'');
		if (key != null) sb.append("K='").append(key).append("'");

		if (allListElements) sb.append("*");
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Print tree to log[DEBUG]
	 * @param node
	 */
	public static void printTree(MaapiWriter node) {
		printTree("  ", logger, Level.DEBUG, node);
	}

	/**
	 * Print tree to log in specified level
	 * @param logger
	 * @param level
	 * @param node
	 */
	public static void printTree(Logger logger, Level level, MaapiWriter node) {
		printTree("  ", logger, level, node);
	}

	private static void printTree(String offset, Logger logger, Level level, MaapiWriter node) {
		// The level check covers only this node's log line. The recursion into children still
		// happens when logging is off, but nothing is printed.
		if (logger.isEnabledFor(level)) {

			if (node.isList()) logger.log(level, offset + node.element);
			else if (node.isAllListElements()) logger.log(level, offset + "*" + (node.delete ? " DELETE" : "" ) + ' ' + valuesToString(node));
			else if (node.isListElement()) logger.log(level, offset + node.key + (node.delete ? " DELETE" : "" ) + ' ' + valuesToString(node));
			else if (node.valueMap.size() != 0) {
				StringBuilder mess = new StringBuilder()
						.append(offset).append(node.element).append(": ");
				mess.append(valuesToString(node));

				logger.log(level, mess);
			}
			else logger.log(level, offset + node.element + (node.delete ? " DELETE" : ""));
		}

		for (MaapiPath child : node.children) {
			printTree(offset + "  ", logger, level, (MaapiWriter)child);
		}
	}

	private static String valuesToString(MaapiWriter node) {
		if (node.valueMap.size() == 0) return "";

		StringBuilder mess = new StringBuilder();
		mess.append("[ ");
		for(Map.Entry<String, ConfValue> entry : node.valueMap.entrySet()) {
			ConfValue value = entry.getValue();
			mess.append(entry.getKey()).append('=').append((value == null) ? "NULL" : (value == CONF_NO_EXISTS ? "DELETE" : value.toString())).append(", ");
		}
		mess.append(']');
		return mess.toString();
	}
}
