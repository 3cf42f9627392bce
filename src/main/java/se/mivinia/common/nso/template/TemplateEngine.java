/*
 * Parses an XML configuration template with SAX, turns it into trees of MaapiTemplateWriter nodes,
 * and later writes those trees through a MaapiChannel. The parse callbacks move one writer cursor
 * down and up the schema. Containers and lists step into child nodes, and leaf text goes into a
 * map of pending values. That map is flushed onto the node it belongs to when a container closes
 * or when a list entry is built from its key leaves. Text of the form {$NAME} is replaced from the
 * constructor's variables, and parsing (start) must finish before write.
 */
package se.mivinia.common.nso.template;

import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.maapi.MaapiSchemas.CSNode;
import com.tailf.ncs.template.TemplateVariables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.schema.SchemaUtil;

public class TemplateEngine extends DefaultHandler {

	private static final Logger logger = Logger.getLogger(TemplateEngine.class);
	/**
	 * Indentation for debug lines; it grows by two spaces on each element start and shrinks by two
	 * on each end.
	 */
	private String offset = "";
	/**
	 * Namespace of the latest element seen; forward takes the prefix for the child it steps into
	 * from here.
	 */
	private String currentNamespace = "";
	/**
	 * Text of the leaf being read; set by characters and cleared when that leaf closes.
	 */
	private String value = null;
    /**
     * Cursor into the tree being built; it is null until the first element or a start path sets
     * it.
     */
    private MaapiTemplateWriter writer;
    /**
     * Leaf values waiting for their node, keyed prefix:tag, where null marks an empty leaf. Key
     * leaves are taken out when a list entry is made, and setValues writes and clears the rest.
     */
    private Map<String, ConfValue> values = new HashMap<>();
    /**
     * One tree per top-level element, or only the start-path writer when a start path was given.
     */
    private List<MaapiTemplateWriter> rootNodeList = new ArrayList<>();
    private Map<String, String> templateVariables = new HashMap<>();
    
	/**
	 * Standalone run over exactly one file argument with LOG_DIR as the only variable. Zero or
	 * several arguments print usage, which exits the process.
	 */
	public static void main(String[] args) {
		try {

			String filename = null;

			for (int i = 0; i < args.length; i++) {
				filename = args[i];
				if (i != args.length - 1) {
					usage();
					return;
				}
			}
			if (filename == null) {
				usage();
				return;
			}

			SchemaUtil.getSchemas();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// Both external-entity features are off, so entity references in the template cannot
			// load other files.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setErrorHandler(new MyErrorHandler(logger));
			xmlReader.setContentHandler(new TemplateEngine(new String[] { "LOG_DIR" }, new String[] { "./opt/escm" }));
			xmlReader.parse(convertToFileURL(filename));

		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * System.exit ends the process here, so the returns after usage() in main are never reached.
	 */
	private static void usage() {
		System.err.println("Usage: SAXLocalNameCount <file.xml>");
		System.err.println("       -usage or -help = this message");
		System.exit(1);
	}

	/**
	 * Parses the file with this engine as the handler, which fills rootNodeList; call write
	 * afterwards. The error handler rethrows parse errors, so a bad file ends in SAXException.
	 */
	public void start(String filename) throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setErrorHandler(new MyErrorHandler(logger));
		xmlReader.setContentHandler(this);
		xmlReader.parse(convertToFileURL(filename));
	}

	
    /**
     * Keeps the given map itself, not a copy, so later changes to it are seen by resolveValue and
     * write.
     */
    public TemplateEngine(Map<String, String> templateVariables) {
        this.templateVariables = templateVariables;

    }

    /**
     * With a start path, every top-level template element nests below that node (see
     * startDocument) instead of starting its own tree.
     */
    public TemplateEngine(Map<String, String> templateVariables, String keypath) {
        this.templateVariables = templateVariables;
        this.writer = MaapiTemplateWriter.fromPath(keypath);

    }

    public TemplateEngine(Map<String, String> templateVariables, ConfPath path) {
        this.templateVariables = templateVariables;
        this.writer = MaapiTemplateWriter.fromPath(path);
    }

    public TemplateEngine(Map<String, String> templateVariables, ConfObject[] parts) {
        this.templateVariables = templateVariables;
        this.writer = MaapiTemplateWriter.fromPath(parts);
    }

    /**
     * Pairs keys[i] with values[i]; values must be at least as long as keys, and extra values are
     * ignored.
     */
    public TemplateEngine(String[] keys, String[] values) {
        toMap(keys, values);
    }

    public TemplateEngine(String[] keys, String[] values, String keypath) {
        toMap(keys, values);
        this.writer = MaapiTemplateWriter.fromPath(keypath);
    }

    public TemplateEngine(String[] keys, String[] values, ConfPath path) {
        toMap(keys, values);
        this.writer = MaapiTemplateWriter.fromPath(path);
    }

    public TemplateEngine(String[] keys, String[] values, ConfObject[] parts) {
        toMap(keys, values);
        this.writer = MaapiTemplateWriter.fromPath(parts);
    }

    public TemplateEngine(TemplateVariables templateVariables) {
        toMap(templateVariables);
    }

    public TemplateEngine(TemplateVariables templateVariables, String keypath) {
        toMap(templateVariables);
        this.writer = MaapiTemplateWriter.fromPath(keypath);
    }

    public TemplateEngine(TemplateVariables templateVariables, ConfPath path) {
        toMap(templateVariables);
        this.writer = MaapiTemplateWriter.fromPath(path);
    }

    public TemplateEngine(TemplateVariables templateVariables, ConfObject[] parts) {
        toMap(templateVariables);
        this.writer = MaapiTemplateWriter.fromPath(parts);
    }

    /**
     * Each key and value is cast to String, so an entry of any other type fails with
     * ClassCastException.
     */
    private void toMap(TemplateVariables templateVariables) {
        for (Entry<Object, Object> entry : templateVariables.entrySet()) {
            this.templateVariables.put((String) entry.getKey(), (String) entry.getValue());
        }
    }

    private void toMap(String[] keys, String[] values) {
        for (int i = 0; i < keys.length; i++) {
            this.templateVariables.put(keys[i], values[i]);
        }
    }
    
    
    /**
     * Opens and commits a transaction only if the channel has neither an external nor a started
     * write transaction, so a caller's own transaction is left for the caller to commit.
     */
    public void write(MaapiChannel channel, boolean shared, boolean createBackPointer) {
        boolean commit = false;
        if(!channel.isExternalTransaction() && !channel.isWriteTransactionStarted()) {
            channel.startWriteTransaction();
            commit = true;
        }
        
        // Each root tree is compiled with the variables just before it is written; shared selects
        // sharedWrite, the only path that uses the back-pointer flag.
        for(MaapiTemplateWriter writer : rootNodeList) {
            writer.prepareCompilation(templateVariables);
            if(shared) {
                writer.sharedWrite(channel, createBackPointer);
            } else {
                writer.write(channel);   
            }
            
        }
        
        if(commit) {
            channel.commit();
        }
    }

	@Override
	public void startDocument() throws SAXException {
		// A start path given to the constructor is the root the document's elements go below.
		if (writer != null) {
			rootNodeList.add(writer);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// Only logs the finished trees at debug level; nothing is written at document end.
		if (logger.isDebugEnabled()) {
			logger.debug("");
			logger.debug("===========  RESULT ===========");
			logger.debug("");
			for (MaapiTemplateWriter writer : rootNodeList) {
				MaapiTemplateWriter.printTree(logger, Level.DEBUG, writer);
			}
			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

	    CSNode currentNode = null;
		offset += "  ";
		if (!currentNamespace.equals(uri)) {
			if (logger.isDebugEnabled()) {
				logger.debug("uri: " + uri);
			}
			currentNamespace = uri;
		}

		StringBuilder debug = new StringBuilder();
		debug.append(offset).append(" > ").append(localName);

		// The config-template wrapper is only indented and logged; it creates no node.
		if (!localName.equals("config-template")) {

		    // Without a cursor the element starts a new root tree. A list keeps its attributes
		    // stored by name for its entries rather than taking them itself.
		    if (writer == null) {
                
		        writer = MaapiTemplateWriter.goAs(true, SchemaUtil.getPrefix(uri), localName);
                writer.setChildTemplateVariables(localName, attributes);
                if (!writer.isList()) {
                    applyAttributes(attributes);
                }
		        rootNodeList.add(writer);
		        
		    } else {
		        
		        // The schema path is the cursor's path plus the new name; an element absent from
		        // the schema stops the parse with TemplateEngineException.
		        currentNode = SchemaUtil.getSchemaNode(writer.asTag() + '/' + localName);
		        if (currentNode == null) {
		            throw new TemplateEngineException("Unable to locate node: " + writer.asTag() + "/" + localName + ", in schema");
		        }

                // Leaves take no step here; their text is stored when they close.
                if(currentNode.isContainer() || currentNode.isList()) {
                    // At a list, not an entry, a container or list child needs the entry first, so
                    // the key leaves read so far build it. E.g. in list server keyed by name,
                    // <name>a</name><config> creates entry {a}, gives it the list's stored when
                    // and tag, then steps into config.
                    if (writer.isList()) {
                        if (values.size() == 0) {
                            throw new TemplateEngineException("No keys defined to be able to enter the container/list: " + currentNode.getTag() + " in the list-entry: " + writer.getNode().getTag());
                        }
                        createListEntry();
                        applyAttributes(writer.getParent().getChildTemplateVariables(writer.getNode().getTag()));
                        forward(localName);
                        writer.setChildTemplateVariables(localName, attributes);
                    } else {
                        forward(localName);
                        writer.setChildTemplateVariables(localName, attributes);
                    }
                    // A container's own when and tag apply to it; a list's go to its entries.
                    if (currentNode.isContainer()) {
                        applyAttributes(attributes);
                    }
                } 
		        
                // Attributes are only added to the debug line here.
                if (attributes.getLength() != 0) {
                    debug.append(", [ ");
                    for (int i = 0; i < attributes.getLength(); i++) {
                        if (i != 0)
                            debug.append(", ");
                        String attribute = attributes.getLocalName(i);
                        String value = attributes.getValue(i);
                        debug.append(attribute).append(" = ").append(value);
                    }
                    debug.append(" ]");
                }
		    }
		    
		}

		if (logger.isDebugEnabled()) {
			logger.debug(debug.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!currentNamespace.equals(uri)) {
			if (logger.isDebugEnabled()) {
				logger.debug("uri: " + uri);
			}
			currentNamespace = uri;
		}

		if (!localName.equals("config-template")) {

		    // A closing tag equal to the cursor's tag ends a container, list or entry; any other
		    // closing tag ends a leaf.
		    if (writer.getNode().getTag().equals(localName)) {
		        
		        // At an entry: set its remaining leaves, then step back past the entry and the
		        // list to the list's parent.
		        if (writer.isListElement()) {
		            setValues();
		            backward();
		            backward();
		        } else if(writer.isList()) {
		            Map<String, String> attributes = writer.getChildTemplateVariables(localName);
		            createListEntry();
		            applyAttributes(attributes);
		            backward();
                    backward();
		        } else {
                    // A container gets its pending leaves, and the cursor moves up one level.
                    setValues();
                    backward();
                }
            } else {
                
                // A leaf's typed value is added to values; if the same tag appears twice before a
                // flush, the last one wins.
                CSNode currentNode = SchemaUtil.getSchemaNode(writer.asTag() + "/" + localName);
                if (currentNode.isEmptyLeaf()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(offset + "   # EMPTY_LEAF");
                    }
                    values.put(SchemaUtil.getPrefix(currentNode.getNS()) + ':' + currentNode.getTag(), null);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(offset + "   # " + value);
                    }
                    // Placeholders are replaced before the text is converted to the leaf's schema
                    // type.
                    values.put(SchemaUtil.getPrefix(currentNode.getNS()) + ':' + currentNode.getTag(), SchemaUtil.stringToValue(currentNode.getType(), resolveValue(value)));   
                }
                // Cleared so this text is not carried into the next leaf.
                value = null;
		    }

		}

		if (logger.isDebugEnabled()) {
			logger.debug(offset + " < " + localName);
		}
		// Removes the two spaces added in startElement.
		offset = offset.substring(0, offset.length() - 2);
	}
	
	private void forward(String element) {
	    // currentNamespace already holds the child's namespace, because startElement updates it
	    // before calling forward.
	    writer = writer.go(SchemaUtil.getPrefix(currentNamespace), element);
	}
	
	private void forward(ConfValue[] keyValues) {
	    writer = writer.elem(new ConfKey(keyValues));
	}
	
	private void backward() {
	    writer = writer.getParent();
	}
	
	/**
	 * Only when and tag are used and other attributes are ignored; null or empty input changes
	 * nothing.
	 */
	private void applyAttributes(Attributes attributes) {
	    if (attributes == null || attributes.getLength() == 0) {
            return;
        } else {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attribute = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                
                switch (attribute) {
                case "when":
                    writer.setWhenStatement(value);
                    break;
                case "tag":
                    writer.setTag(value);
                    break;
                default:
                    break;
                }
            }
        }
	}
	
	/**
	 * Same rules for attributes stored earlier through setChildTemplateVariables.
	 */
	private void applyAttributes(Map<String, String> attributes) {
        if (attributes == null || attributes.size() == 0) {
            return;
        } else {
            for (Entry<String, String> entry : attributes.entrySet()) {         
                switch (entry.getKey()) {
                case "when":
                    writer.setWhenStatement(entry.getValue());
                    break;
                case "tag":
                    writer.setTag(entry.getValue());
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void createListEntry() {
        // Builds the entry key in the schema's key order from values. Each key leaf is removed so
        // it is not set again as a plain leaf, and a missing key or an empty-leaf key throws. The
        // leaves left in values then go onto the new entry.
        CSNode[] keys = SchemaUtil.getListKeys(writer.asTag());                                                               
        ConfValue[] keyValues = new ConfValue[keys.length];                                             
        for (int i = 0; i < keys.length; i++) {
            CSNode key = keys[i];
            keyValues[i] = values.remove(SchemaUtil.getPrefix(key.getNS()) + ":" + key.getTag());
            if (keyValues[i] == null) {
                throw new TemplateEngineException("No key value defined for key: " + key.getTag() + " when creating an list entry in the list: " + writer.getNode().getTag());                                         
            }
        }                                                                                               
        forward(keyValues);
        setValues();
    }

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {

		// Reads text only up to the first CR or LF and ignores text that is empty or all spaces.
		// So whitespace between tags, such as a newline plus indent, leaves value unchanged, while
		// <name>web 1</name> gives "web 1". Any later call with real text replaces value.
		StringBuilder buff = new StringBuilder(length);
		length += start;
		boolean cont = true;
		boolean onlySpaces = true;
		for (int i = start; i < length && cont; i++) {
			char c = ch[i];

			switch (c) {

			case '\r':
			case '\n':
				cont = false;
				break;

			case ' ':
				buff.append(c);
				break;
			default:
				onlySpaces = false;
				buff.append(c);
				break;
			}
		}
		
		if (buff.length() != 0 && !onlySpaces) {
			value = buff.toString();
		}

	}

    /**
     * Replaces each {$NAME} with its variable; unknown names are logged and left in place, and a
     * '{' not followed by '$' is skipped. E.g. with LOG_DIR = ./opt/escm, "{$LOG_DIR}/app" becomes
     * "./opt/escm/app". The scan resumes one character after the replaced '{', so text brought in
     * by a variable is scanned too.
     */
    private String resolveValue(String value) {
        int startIndex = value.indexOf('{');

        while (startIndex != -1) {
            if (value.charAt(startIndex + 1) == '$') {
                int endIndex = value.indexOf('}', startIndex);
                String variable = value.substring(startIndex + 2, endIndex);
                String variableValue = templateVariables.get(variable);
                if (variableValue != null) {
                    value = value.substring(0, startIndex) + variableValue + value.substring(endIndex + 1, value.length());
                } else {
                    logger.warn("Unable to find value for variable: " + variable);
                }
            }
            startIndex = value.indexOf('{', startIndex + 1);
        }
        return value;
        
    }

    /**
     * Sets every pending leaf on the cursor node and then empties the map, so each value is
     * applied to exactly one node.
     */
    private void setValues() {
        for (Entry<String, ConfValue> entry : values.entrySet()) {
            writer.set(entry.getKey(), entry.getValue());
        }
        values.clear();
    }

    private static String convertToFileURL(String filename) {
		// E.g. C:\t\a.xml on Windows becomes file:/C:/t/a.xml, and /t/a.xml on Unix becomes
		// file:/t/a.xml.
		String path = new File(filename).getAbsolutePath();
		if (File.separatorChar != '/') {
			path = path.replace(File.separatorChar, '/');
		}

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return "file:" + path;
	}

	/**
	 * Logs warnings and turns errors and fatal errors into SAXException, which ends the parse.
	 */
	private static class MyErrorHandler implements ErrorHandler {
		private Logger out;

		MyErrorHandler(Logger out) {
			this.out = out;
		}

		private String getParseExceptionInfo(SAXParseException spe) {
			String systemId = spe.getSystemId();

			// A parse exception without a system id is reported as URI=null.
			if (systemId == null) {
				systemId = "null";
			}

			return "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
		}

		public void warning(SAXParseException spe) throws SAXException {
			out.warn("Warning: " + getParseExceptionInfo(spe));
		}

		public void error(SAXParseException spe) throws SAXException {
			String message = "Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}

		public void fatalError(SAXParseException spe) throws SAXException {
			String message = "Fatal Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
	}

}
