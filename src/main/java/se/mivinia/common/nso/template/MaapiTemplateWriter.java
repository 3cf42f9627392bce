/*
 * Adds a per-node template tag and when-statement to the MaapiWriter node tree and compiles the
 * tree into a flat start/value/stop ConfXMLParam sequence, which write() sets with one setValues
 * call at this node's keypath. prepareCompilation must supply the variables first, because
 * when-statements look them up during compilation. Nodes tagged other than merge are checked with
 * exists and may be deleted during compilation, so compiling changes the transaction before any
 * value is set. A node whose condition fails still walks its children, but nothing from it or
 * below is emitted.
 */
package se.mivinia.common.nso.template;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

import se.mivinia.common.nso.channel.ConfXmlUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.path.MaapiPathException;
import se.mivinia.common.nso.path.MaapiWriter;

public class MaapiTemplateWriter extends MaapiWriter {

	private static final Logger logger = Logger.getLogger(MaapiTemplateWriter.class);

	/**
	 * Only the form "{$name}" is looked up, as a variable name; for "{$vlan}", substring(2, 6)
	 * gives "vlan". A statement containing '/' throws, and any other statement has no effect.
	 */
	private String whenStatement;
	private Tag tag;
	/**
	 * Read during compile for when-statements, so it must be set by prepareCompilation before
	 * compiling any node that has a variable when-statement.
	 */
	private Map<String, String> templateVariables;
	private Map<String, String> childTemplateVariables = new HashMap<>();

	public MaapiTemplateWriter(boolean root, String prefix, String element) {
		super(root, prefix, element);
	}

	public MaapiTemplateWriter(MaapiPath parent) {
		super(parent);
	}

	public MaapiTemplateWriter(MaapiPath parent, String element) {
		super(parent, element);
	}

	public MaapiTemplateWriter(MaapiPath parent, String prefix, String element) {
		super(parent, prefix, element);
	}

	public MaapiTemplateWriter() {
	}

	public void setWhenStatement(String whenStatement) {
		this.whenStatement = whenStatement;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public void setTag(String tag) {
		// The string must match a constant name exactly, in lowercase such as "replace", or
		// valueOf throws IllegalArgumentException.
		this.tag = Tag.valueOf(tag);
	}

	public void prepareCompilation(Map<String, String> templateVariables) {
		this.templateVariables = templateVariables;
	}

	public void setChildTemplateVariables(String element, Attributes attributes) {
		// Values are keyed by attribute name only; element is ignored. Each element replaces the
		// attributes of the one before, so they do not carry over to a sibling.
		childTemplateVariables.clear();
		for (int i = 0; i < attributes.getLength(); i++) {
			childTemplateVariables.put(attributes.getLocalName(i), attributes.getValue(i));
		}
	}

	public Map<String, String> getChildTemplateVariables(String element) {
		// Returns the live map, so a later setChildTemplateVariables call changes what the caller
		// holds.
		return childTemplateVariables;
	}

	@Override
	public void write(Maapi maapi, int transactionId) {
		// Compilation starts from this node, not from the top of the tree.
		String basePath = asKeyPath();
		// The channel is built from the same Maapi and transaction id, so exists checks and tag
		// deletes apply to the transaction that setValues writes into.
		ConfXMLParam[] setStructure = compile(new MaapiChannel(maapi, transactionId));

		// The loop logs the compiled structure with two spaces of indent per nesting level.
		String offset = "";
		// A Stop is unindented before printing, so it lines up with its Start: "a", "  b = 1",
		// "a".
		for (ConfXMLParam confXMLParam : setStructure) {
			if (confXMLParam instanceof ConfXMLParamStop) {
				offset = offset.substring(0, offset.length() - 2);
			}
			logger.info(offset + confXMLParam.getTag() + (confXMLParam.getValue() != null ? " = " + confXMLParam.getValue() : ""));
			if (confXMLParam instanceof ConfXMLParamStart) {
				offset += "  ";
			}
		}

		try {
			maapi.setValues(transactionId, setStructure, basePath);
		}
		catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to getValues", e);
		}
	}

	/**
	 * Compiles this template tree; the channel is the transaction's, used for the tag operations.
	 */
	@Override
	public ConfXMLParam[] compile(MaapiChannel channel) {
		List<ConfXMLParam> params = new ArrayList<>();
		// The root call uses this node's keypath, an initially true condition and merge as the
		// inherited tag.
		compile(true, asKeyPath(), channel, templateVariables, params, true, Tag.merge);
		return params.toArray(new ConfXMLParam[params.size()]);
	}

	/**
	 * Writes the template's own compilation with Maapi.sharedSetValues, where available; it is
	 * compiled only then, since compiling carries out the tag deletes.
	 */
	@Override
	public void sharedWrite(MaapiChannel channel, boolean createBackPointer) {
		if (hasSharedSetValues()) {
			sharedSetValues(channel, compile(channel), createBackPointer, asConf());
		} else {
			super.sharedWrite(channel, createBackPointer);
		}
	}

	private void compile(boolean compilationRoot, String parentPath, MaapiChannel channel, Map<String, String> templateVariables, List<ConfXMLParam> list, boolean whenCondition, Tag tag) {
		String keypath;
		// A list entry reuses its list's path; its key is appended only when its children's paths
		// are built at the loop below.
		if (!compilationRoot && !isListElement()) {
			keypath = parentPath + '/' + element;
		}
		else {
			keypath = parentPath;
		}

		if (whenStatement != null) {
			if (whenStatement.indexOf('/') != -1) {
				throw new TemplateEngineException("XPath expressions are not supported in when statements: " + whenStatement + ", found in node: " + this.element);
			}

			if (whenStatement.contains("{$")) {
				String variableValue = templateVariables.get(whenStatement.substring(2, whenStatement.length() - 1));
				if (logger.isDebugEnabled()) {
					logger.debug(variableValue != null ? "" : "Variable " + whenStatement.substring(2, whenStatement.length() - 1) + ", does not exist: NO WALK");
				}
				// A missing variable turns the condition off for this node and, because it is
				// passed down, for every descendant as well.
				whenCondition = whenCondition && variableValue != null;
			}

		}

		// The node's own tag, else the inherited one, decides how the node is written.
		Tag operation = this.tag != null ? this.tag : tag;
		// Merge needs no existence check, and a list node is skipped here because each entry does
		// its own check with the inherited tag.
		if (operation != Tag.merge && whenCondition && !isList()) {
			boolean exists = channel.exists(this);
			if (operation == Tag.create && exists) {
				throw new TemplateEngineException("Unable to create: " + asKeyPath() + ", it already exists");
			}
			if ((operation == Tag.replace || operation == Tag.delete) && exists) {
				channel.delete(this);
			}
			// delete emits nothing, nocreate emits only when the node exists, and create or
			// replace emit; create has already thrown if the node exists.
			whenCondition = operation != Tag.delete && (operation != Tag.nocreate || exists);
		}

		// Lists and the compilation root get no start or stop; the root's path is supplied
		// separately as the base path.
		if (!isList() && !compilationRoot && whenCondition) {
			list.add(ConfXmlUtil.createParam("start", keypath));
		}

		if (isListElement()) {
			List<MaapiSchemas.CSNode> keyNameList = node.getKeys();
			ConfObject[] keyValues = key.elements();

			// Every key leaf of the schema needs a value; a count mismatch is a hard error.
			if (keyNameList.size() != keyValues.length) {
				throw new IllegalStateException("List on kp: " + keypath + ", requires " + keyNameList + " keys. Found: " + keyValues.length + " key values.");
			}

			for (int i = 0; i < keyNameList.size(); i++) {
				MaapiSchemas.CSNode keyName = keyNameList.get(i);
				ConfObject keyValue = keyValues[i];

				if (whenCondition) {
					// Key leaves are emitted before the entry's other leaves and children.
					list.add(ConfXmlUtil.createParam("value", keypath + '/' + keyName.getTag(), keyValue));
				}
			}
		}

		if (valueMap.size() != 0) {
			for (Map.Entry<String, ConfValue> leaf : valueMap.entrySet()) {
				if (whenCondition) {
					list.add(ConfXmlUtil.createParam("value", keypath + '/' + leaf.getKey(), leaf.getValue()));
				}
			}
		}

		if (children.size() != 0) {
			for (MaapiPath child : children) {
				// Children of a list entry get the entry key appended, for example "/a/list" plus
				// the key text.
				String kp = keypath;
				if (key != null) {
					kp += key.toString();
				}
				((MaapiTemplateWriter) child).compile(false, kp, channel, templateVariables, list, whenCondition, operation);
			}
		}
		if (!isList() && !compilationRoot && whenCondition) {
			list.add(ConfXmlUtil.createParam("stop", keypath));
		}
	}

	public static MaapiTemplateWriter goAs(Boolean root, String prefix, String element) {
		return new MaapiTemplateWriter(root, prefix, element);
	}

	public static MaapiTemplateWriter goAs(String prefix, String element) {
		return goAs(true, prefix, element);
	}

	public static MaapiTemplateWriter fromPath(ConfPath path) {
		try {
			// A ConfException from reading the path is rethrown as an unchecked
			// MaapiPathException.
			return (MaapiTemplateWriter) fromPath(MaapiTemplateWriter.class, path.getKP());
		}
		catch (ConfException e) {
			throw new MaapiPathException("Unable to handle ConfPath", e);
		}
	}

	public static MaapiTemplateWriter fromPath(ConfObject[] parts) {
		return (MaapiTemplateWriter) fromPath(MaapiTemplateWriter.class, parts);
	}

	public static MaapiTemplateWriter fromPath(String keypath) {
		return (MaapiTemplateWriter) fromPath(MaapiTemplateWriter.class, keypath);
	}

	@Override
	public MaapiTemplateWriter getParent() {
		return (MaapiTemplateWriter) super.getParent();
	}

	@Override
	public MaapiTemplateWriter getParent(String name) {
		return (MaapiTemplateWriter) super.getParent(name);
	}

	@Override
	public MaapiTemplateWriter go(String element) {
		return (MaapiTemplateWriter) super.go(element);
	}

	@Override
	public MaapiTemplateWriter go(String prefix, String element) {
		return (MaapiTemplateWriter) super.go(prefix, element);
	}

	@Override
	public MaapiTemplateWriter elem(String... keys) {
		return (MaapiTemplateWriter) super.elem(keys);
	}

	@Override
	public MaapiTemplateWriter elem(ConfObject... keys) {
		return (MaapiTemplateWriter) super.elem(keys);
	}

	@Override
	public MaapiTemplateWriter elem(ConfKey key) {
		return (MaapiTemplateWriter) super.elem(key);
	}

	@Override
	public Iterator<MaapiTemplateWriter> iterator() {
		// Only list nodes can be iterated; their children are the entries.
		if (!node.isList()) {
			throw new IllegalStateException("Unable to iterate current element, it is not of type List");
		}
		// Iterates over a copy, so adding or removing children during iteration does not disturb
		// it.
		return new ArrayList<>(Arrays.asList(children.toArray(new MaapiTemplateWriter[children.size()]))).iterator();
	}

	@Override
	protected MaapiTemplateWriter getChild(String element) {
		return (MaapiTemplateWriter) super.getChild(element);
	}

	@Override
	protected MaapiTemplateWriter getChild(ConfKey key) {
		return (MaapiTemplateWriter) super.getChild(key);
	}

	@Override
	public MaapiTemplateWriter getHead() {
		return (MaapiTemplateWriter) super.getHead();
	}

	@Override
	public List<MaapiTemplateWriter> getChildren() {
		return (List<MaapiTemplateWriter>) super.getChildren();
	}
}
