package se.mivinia.common.nso.path;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;
import com.tailf.conf.ErrorCode;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiSchemas.CSChoice;
import com.tailf.maapi.MaapiSchemas.CSNode;
import com.tailf.proto.ConfEObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.ConfXmlUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.conf.ConfEmpty;
import se.mivinia.common.nso.schema.SchemaUtil;

/**
 *
 * MaapiReader is designed to assist in building requests towards NSO for reading configuration.
 */
public class MaapiReader extends MaapiPath implements Iterable< MaapiReader > {

    private static final Logger            logger                 = Logger.getLogger( MaapiReader.class );

    /**
     * Names of the leaves requested on this path.
     *
     */
    protected List< String >               leafList               = new ArrayList<>();

    /**
     * Map from leaf name to leaf value.
     *
     */
    protected Map< String, ConfValue >     valueMap               = new HashMap<>();

    /**
     * Indicates that this path is a "*" element holding meta data about all elements in a list.
     *
     */
    private boolean                        allListElements;

    /**
     * Set once values have been applied; this object and its children are then read only.
     *
     */
    private boolean                        readOnly               = false;

    /**
     * Indicator that this presence container exists or not.
     *
     */
    protected boolean                      presenceContainerExists = true;

    /**
     * Construct a root Path object using an element name and namespace.
     *
     * @param rootStartNode
     *            true if this is a root element.
     * @param prefix
     *            the namespace uri or prefix for this element.
     * @param element
     *            path element name.
     */
    protected MaapiReader( boolean rootStartNode, String prefix, String element ) {
        super( rootStartNode, prefix, element );
    }

    protected MaapiReader( MaapiPath parent ) {
        super( parent );
    }

    /**
     * Construct a non-root object.
     *
     * @param parent
     *            parent of this element, not null.
     * @param element
     *            path element name, not null.
     */
    protected MaapiReader( MaapiPath parent, String element ) {
        super( parent, element );
    }

    /**
     * Construct a non-root object.
     *
     * @param parent
     *            parent of this element, not null.
     * @param prefix
     *            the namespace uri or prefix for this element, not null.
     * @param element
     *            path element name, not null.
     */
    protected MaapiReader( MaapiPath parent, String prefix, String element ) {
        super( parent, prefix, element );
    }

    MaapiReader() {
        super();
    }
    
    /**
     * Construct a "*" element, to be valid in your path the parent must be a list.
     *
     * @param parent
     *            the parent of this list entry (A "*" element)
     * @param allElements
     *            true if this element represents all elements of the list.
     */
    public MaapiReader( MaapiReader parent, boolean allElements ) {
        super( parent );
        allListElements = allElements;
    }

    /**
     * Start Creating an URI for a read request.
     *
     * @param rootStartNode
     *            true if this is a root element.
     * @param prefix
     *            the root element name and/or namespace to use.
     * @param element
     *            Root element.
     * @return the MaapiPath.
     */
    public static MaapiReader goAs( Boolean rootStartNode, String prefix, String element ) {
        return new MaapiReader( rootStartNode, prefix, element );
    }

    /**
     * Start Creating an URI for a read request from NSO root.
     *
     * @param prefix
     *            the root element name and/or namespace to use.
     * @param element
     *            Root element.
     * @return the MaapiPath.
     */
    public static MaapiReader goAs( String prefix, String element ) {
        return goAs( true, prefix, element );
    }

    public static MaapiReader fromActionResult( String keypath, ConfXMLParam[] result ) {
        return fromActionResult( keypath, result, true );
    }

    /**
     * Rebuilds a locked reader tree from a flat action reply. Start params descend, value params
     * fill the current node, stop params ascend. List starts also descend into an entry whose key
     * is taken from the params that follow, which assumes the reply lists key leaves first and in
     * schema key order.
     */
    public static MaapiReader fromActionResult( String keypath, ConfXMLParam[] result, boolean initLeafs ) {
        MaapiReader actionElement = MaapiReader.fromPath( keypath );
        MaapiReader parent = actionElement;
        if ( initLeafs ) {
            parent.initAllLeafs();
        }

        for ( int i = 0; i < result.length; i++ ) {
            ConfXMLParam confXMLParam = result[i];

            if ( confXMLParam instanceof ConfXMLParamStart ) {
                ConfXMLParamStart start = ( ConfXMLParamStart ) confXMLParam;
                parent = parent.go( start.getTag() );

                if ( initLeafs ) {
                    parent.initAllLeafs();
                }

                if ( parent.isList() ) {

                    // Keyless lists have no key to address an entry, so entries are numbered by
                    // arrival, e.g. the third entry gets ConfParamIndex(2).
                    CSNode[] keys = parent.node.getKeys().toArray( new CSNode[0] );
                    if ( keys.length != 0 ) {
                        ConfValue[] keyValues = new ConfValue[keys.length];

                        for ( int keyIndex = 0; keyIndex < keys.length; keyIndex++ ) {
                            keyValues[keyIndex] = ( ConfValue ) result[i + 1 + keyIndex].getValue();
                        }

                        parent = parent.elem( new ConfKey( keyValues ) );

                        if ( initLeafs ) {
                            parent.initAllLeafs();
                        }
                    } else {
                        parent = parent.elem( new ConfParamIndex( parent.children.size() ) );

                        if ( initLeafs ) {
                            parent.initAllLeafs();
                        }
                    }
                }
            } else if ( confXMLParam instanceof ConfXMLParamValue ) {
                ConfXMLParamValue val = ( ConfXMLParamValue ) confXMLParam;
                ConfObject value = val.getValue();
                // An empty leaf in a reply arrives as a tag rather than a value, so the schema is
                // checked to store the shared EMPTY_LEAF marker instead of the tag.
                if ( ( value instanceof ConfTag ) && SchemaUtil.getSchemaNode( parent.asKeyPath( val.getTag() ) )
                        .isEmptyLeaf() ) {
                    parent.valueMap.put( val.getTag(), ConfEmpty.EMPTY_LEAF );
                } else {
                    parent.valueMap.put( val.getTag(), ( ConfValue ) value );

                }
            } else if ( confXMLParam instanceof ConfXMLParamStop ) {
                // A list entry was entered in addition to the list itself, so closing it has to
                // climb two levels.
                if ( parent.isListElement() ) {
                    parent = ( MaapiReader ) parent.parent;
                }
                parent = ( MaapiReader ) parent.parent;
            }
        }

        actionElement.setReadOnly();
        return actionElement;

    }

    /**
     * With initLeafs set, every leaf of the node is listed with a null value first, so get() on a
     * leaf absent from the reply returns null instead of throwing.
     */
    private void initAllLeafs() {
        if ( node.getChildren() != null ) {
            for ( CSNode child : node.getChildren() ) {
                if ( child.isLeaf() || child.isLeafList() || child.isEmptyLeaf() ) {
                    String tag = child.getTag();
                    leafList.add( tag );
                    valueMap.put( tag, null );
                }
            }
        }
    }

    public static MaapiReader initFromSchemaNode( ConfPath keypath, boolean includeOperValues ) {
        MaapiReader root = fromPath( keypath );

        CSNode node = SchemaUtil.getSchemaNode( root.asTag() );

        initFromSchemaNode( root, node, includeOperValues );

        return root;
    }

    /**
     * Requests every writable leaf, and also operational ones when includeOperValues is true,
     * recursing through containers. Lists are not followed. A container that ends up with nothing
     * to read is removed again, relying on go() having appended it last.
     */
    public static void initFromSchemaNode( MaapiReader reader, CSNode node, boolean includeOperValues ) {
        if ( node.getChildren() != null ) {
            for ( CSNode child : node.getChildren() ) {
                if ( !child.isWritable() && !( includeOperValues && child.isOper() ) ) {
                    continue;
                }

                if ( child.isContainer() ) {
                    MaapiReader c = reader.go( child.getTag() );
                    initFromSchemaNode( c, child, includeOperValues );

                    if ( c.leafList.size() == 0 && c.children.size() == 0 ) {
                        reader.children.remove( reader.children.size() - 1 );
                    }
                } else if ( child.isLeaf() || child.isLeafList() || child.isEmptyLeaf() ) {
                    reader.leafList.add( child.getTag() );
                }
            }
        }

        // Choices are listed like leaves so compile fetches their active case.
        if ( node.getChoices() != null ) {
            for ( CSChoice choice : node.getChoices() ) {
                reader.leafList.add( choice.getTag() );
            }
        }
    }

    /**
     * Construct MaapiPath from XPath.
     *
     * @param keypath
     *            must not be null.
     * @return the constructed MaapiPath.
     */
    public static MaapiReader fromPath( ConfPath keypath ) {
        return ( MaapiReader ) MaapiPath.fromPath( MaapiReader.class, keypath.toString() );
    }

    /**
     * Construct MaapiPath from an array of {@link ConfObject}s.
     *
     * @param parts
     *            path parts
     * @return the creted MaapiPath
     */
    public static MaapiReader fromPath( ConfObject[] parts ) {
        return ( MaapiReader ) MaapiPath.fromPath( MaapiReader.class, parts );
    }

    /**
     * Construct MaapiPath from XPath.
     *
     * @param keypath
     *            XPath to use as base for the new node.
     * @return the constructed MaapiPath.
     */
    public static MaapiReader fromPath( String keypath ) {
        return ( MaapiReader ) MaapiPath.fromPath( MaapiReader.class, keypath );
    }

    // ***
    // * Traversing Path
    // ***

    @Override
    public MaapiReader getParent() {
        return ( MaapiReader ) super.getParent();
    }

    @Override
    public MaapiReader getParent( String parent ) {
        return ( MaapiReader ) super.getParent( parent );
    }

    @Override
    public MaapiReader getParent( String parent, boolean getListNodeOfInstance ) {
        return ( MaapiReader ) super.getParent( parent, getListNodeOfInstance );
    }

    public MaapiReader leafs( String... leafsToGet ) {
        if ( readOnly ) {
            throw new IllegalStateException( "Reader locked, please add leafs to get before read is called." );
        }
        if ( isList() ) {
            throw new IllegalStateException(
                    "Only list entries and containers can hold leafs, specify the list element by calling elem() or use the meta node all()" );
        }

        leafList.addAll( Arrays.asList( leafsToGet ) );
        return this;
    }

    /**
     * Before the read, get() only registers the leaf and returns null. After it, get() returns the
     * value, or throws if the leaf was never requested.
     */
    public ConfValue get( String leaf ) {

        if ( isList() ) {
            throw new IllegalStateException(
                    "Only list entries and containers can hold leafs, specify the list element by calling elem() or use the meta node all()" );
        }

        if ( readOnly ) {
            if ( !valueMap.containsKey( leaf ) ) {
                throw new IllegalArgumentException( "Leaf: " + leaf + ", has not been requested" );
            }

            return valueMap.get( leaf );
        }
        leafList.add( leaf );
        return null;
    }

    public ConfValue get( String prefix, String leaf ) {
        return get( prefix + ':' + leaf );
    }

    /**
     * Used for navigating the tree.
     *
     * @param element
     *            to go to.
     * @return a new MaapiPathRead object representing a new element "step" in an XPath.
     */
    @Override
    public MaapiReader go( String element ) {
        if ( isList() ) {
            throw new IllegalStateException( "You can not 'go' beyond a list, use 'elem' to create a list element or 'all' to indicate all list elements: " + asKeyPath() );
        }

        // While unlocked, navigation creates nodes. After locking it only finds existing ones, and
        // an unknown child throws.
        if ( !readOnly ) {
            return ( MaapiReader ) super.go( element );
        }

        MaapiReader child = ( MaapiReader ) getChild( element );
        if ( child != null ) {
            if ( ( child.isPresenceContainer() ) && !child.presenceContainerExists ) {
                throw new IllegalStateException( "Presence container '" + element + "' does not exist." );
            }
            return child;
        }
        throw new IllegalStateException( "Reader locked, Unknown child: " + element );
    }

    /**
     * Used for navigating the tree.
     *
     * @param prefix
     *            namespace or prefix to use when this element differs from parent.
     * @param element
     *            to go to.
     * @return a new MaapiPathRead object representing a new element "step" in an XPath.
     */
    @Override
    public MaapiReader go( String prefix, String element ) {
        if ( isList() ) {
            throw new IllegalStateException( "You can not 'go' beyond a list, use 'elem' to create a list element or 'all' to indicate all list elements: " + asKeyPath() );
        }

        if ( !readOnly ) {
            return ( MaapiReader ) super.go( prefix, element );
        }

        StringBuilder b = new StringBuilder();
        // The lookup name must match how the child was stored: below a node with no element (this
        // one) the name starts with "/", e.g. "/p:e".
        if ( isEmpty() ) {
            b.append( '/' );
        }

        element = b.append( prefix ).append( ':' ).append( element ).toString();
        MaapiReader child = ( MaapiReader ) getChild( element );
        if ( child != null ) {
            return child;
        }

        throw new IllegalArgumentException( "Reader locked, Unknown child: " + element );
    }

    @Override
    public boolean contains( String element ) {
        return canGo( element );
    }

    @Override
    public boolean contains( String prefix, String element ) {
        return canGo( prefix, element );
    }

    /**
     * Only IllegalStateException is caught, so this answers false only for what go(String) reports
     * that way; an absent presence container also counts as not reachable.
     */
    public boolean canGo( String element ) {
        try {
            go( element );
            return true;
        } catch ( IllegalStateException e ) {
            return false;
        }
    }

    public boolean canGo( String prefix, String element ) {
        try {
            go( prefix, element );
            return true;
        } catch ( IllegalStateException | IllegalArgumentException e ) {
            return false;
        }
    }

    @Override
    public MaapiReader elem( String... keys ) {
        if ( !readOnly ) {
            return ( MaapiReader ) super.elem( keys );
        }

        if ( !isList() ) {
            throw new IllegalStateException( "You can not add list element to path " + asKeyPath() );
        }

        final MaapiReader child = ( MaapiReader ) getChild( createConfKey( keys ) );
        if ( child != null ) {
            return child;
        }
        throw new IllegalArgumentException( "Reader locked, Unknown list element: " + key );
    }

    @Override
    public MaapiReader elem( ConfObject... keys ) {
        if ( !readOnly ) {
            return ( MaapiReader ) super.elem( keys );
        }

        final MaapiReader child = ( MaapiReader ) getChild( new ConfKey( keys ) );
        if ( child != null ) {
            return child;
        }
        throw new IllegalArgumentException( "Reader locked, Unknown list element: " + key );
    }

    /**
     * Construct a new MaapiReaderElement.
     *
     * @param key
     *            the ConfKey that uniquely identifies the list element entry. Must not be null!
     * @return the newly created object (or object that already exists), not null.
     */
    @Override
    public MaapiReader elem( ConfKey key ) {
        if ( !readOnly ) {
            return ( MaapiReader ) super.elem( key );
        }

        final MaapiReader child = ( MaapiReader ) getChild( key );
        if ( child != null ) {
            return child;
        }
        throw new IllegalArgumentException( "Reader locked, Unknown list element: " + key );
    }

    /**
     * Indicate that this list can be iterated and the input leafs are the leafs wanted for each element. If called again after
     * read has been performed it will throw {@link IllegalStateException} i.e. not valid
     *
     * @param leafsToGet
     *            leafs that will be wanted on each list element entry.
     * @return the index meta object that can be iterated (ie. "*" element).
     */
    public MaapiReader all( String... leafsToGet ) {
        if ( readOnly ) {
            throw new IllegalStateException( "All can not be used when read, use iterate() or 'for each' to iterate the contents of the list." );
        }

        final MaapiReader meta = all();
        meta.leafs( leafsToGet );
        return meta;
    }

    /**
     *
     * Get meta element for all elements in a list.
     *
     * Note: Will NOT work if this element is a element inside a list or on a not list element, it has to be a *list*.
     *
     */
    public MaapiReader all() {
        if ( readOnly ) {
            throw new IllegalStateException( "All can not be used when read, use iterate() or 'for each' to iterate the contents of the list." );
        }

        if ( !isList() ) {
            throw new IllegalStateException( "All can not be used on a Container or List element." );
        }

        // At most one "*" meta element exists per list; a second call returns the first.
        for ( MaapiPath child : children ) {
            MaapiReader reader = ( MaapiReader ) child;
            if ( reader.isAllListElements() ) {
                return reader;
            }
        }

        MaapiReader all = new MaapiReader( this, true );
        children.add( all );
        return all;
    }

    /**
     * Indicates that this path is a "*" element holding meta data about all elements in a list. i.e. constructed using [all()] or
     * "*".
     *
     * @return true if this class is a "*" element.
     */
    public boolean isAllListElements() {
        return allListElements;
    }

    /**
     * A "*" element is treated as neither a list nor a list entry, so leaves can be added to it
     * and compile emits start/stop for it.
     */
    @Override
    public boolean isList() {
        return super.isList() && !isAllListElements();
    }

    @Override
    public boolean isListElement() {
        return !isAllListElements() && super.isListElement();
    }

    protected void setReadOnly() {
        readOnly = true;
        for ( MaapiPath child : children ) {
            MaapiReader reader = ( MaapiReader ) child;
            reader.setReadOnly();
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Iterate all list elements of this list.
     *
     * @return an iterator providing access to all list elements of this list.
     */
    @Override
    public Iterator< MaapiReader > iterator() {
        if ( !node.isList() ) {
            throw new IllegalStateException( "Unable to iterate current element, it is not of type List" );
        }

        // Iterates over a snapshot of the entries, so the children may change during iteration
        // without breaking it.
        return new ArrayList<>( Arrays.asList( children.toArray( new MaapiReader[children.size()] ) ) ).iterator();
    }

    // ***
    // * Execution of Read
    // ***

    /**
     * Opens a new channel to NSO and performs a READ Request.
     *
     * @return the same object as was called to read.
     * @throws MaapiChannelException
     */
    public MaapiReader read() {
        try ( MaapiChannel channel = new MaapiChannel() ) {
            return read( channel );
        } catch ( IOException e ) {
            throw new MaapiChannelException( "Unable to close MaapiChannel", e );
        }
    }

    /**
     * Performs a READ Request over a channel using the given Maapi and transaction handle.
     *
     * @param maapi
     *            the Maapi to use.
     * @param th
     *            the transaction handle.
     * @return the same object as was called to read.
     * @throws MaapiChannelException
     */
    public MaapiReader read( Maapi maapi, int th ) {
        try ( MaapiChannel channel = new MaapiChannel( maapi, th ) ) {
            return read( channel );
        } catch ( IOException e ) {
            throw new MaapiChannelException( "Unable to close MaapiChannel", e );
        }
    }

    /**
     * This method will perform a READ Request using the input channel.
     *
     * @param channel
     *            the channel used for the call.
     * @return the same object as was called to read.
     * @throws MaapiChannelException
     */
    public MaapiReader read( MaapiChannel channel ) {
        // Make sure we compile from root
        MaapiReader context = this;
        while ( context.parent != null ) {
            context = ( MaapiReader ) context.parent;
        }

        // Workaround for having mulitple roots in the reader, ie. *[]
        if ( ( context.element != null ) || ( context.node != null ) || ( context.key != null ) ) {
            read( channel, context );
        } else {
            List< MaapiPath > childList = new ArrayList<>();
            for ( MaapiPath child : context.children ) {
                MaapiReader readerChild = ( MaapiReader ) child;

                read( channel, readerChild );
                childList.add( readerChild );
            }

            context.children = childList;
        }

        return context;
    }

    /**
     * This internal call is actually performing the same functionality as the previous call (read(MaapiChannel channel)) with the
     * difference that the child context is given.
     * 
     * @param channel
     *            the channel to use.
     * @param context
     *            the start node where you want to start reading at.
     */
    private void read( MaapiChannel channel, MaapiReader context ) {
        // The key path is taken before buildTree may clear or add list entries.
        final String basePath = context .asKeyPath();

        List< ConfXMLParam > params = new ArrayList< ConfXMLParam >();

        if ( logger.isTraceEnabled() ) {
            logger.trace( "READ Request tree:" );
            printTree( logger, Level.TRACE, context );
        }

        // The order here matters: expand templates, compile, fetch, apply, then lock. Locking
        // before applyResult would make go() refuse unknown children during the walk.
        context.buildTree( channel, context, null );

        if ( logger.isTraceEnabled() ) {
            logger.trace( "READ Inflated tree:" );
            printTree( logger, Level.DEBUG, context );
        }

        context.compile( channel, true, basePath, params );

        ConfXMLParam[] result = params.toArray( new ConfXMLParam[params.size()] );

        result = channel.getValues( result, basePath );

        context.applyResult( result );

        context.setReadOnly();
    }

    /**
     * Expands "*" templates into real list entries before compile. A list holding an all() child
     * has its children cleared and replaced by one entry per key fetched from NSO, each entry
     * being filled from the template. A template that itself holds concrete entries is copied
     * entry by entry instead.
     */
    private void buildTree( MaapiChannel channel, MaapiReader node, MaapiReader listElemTemplate ) {
        if ( node.isList() ) {
            MaapiReader newListElemTemplate = null;

            // If list and is listAll, fetch the list keys at this level and build each element from the template
            for ( MaapiPath childPath : ( listElemTemplate == null ? node.children : listElemTemplate.children ) ) {

                MaapiReader childReader = ( MaapiReader ) childPath;

                if ( childReader.isAllListElements() ) {
                    newListElemTemplate = childReader;
                    // The template is detached from the list here, so after a read the list holds
                    // only real entries and all() will build a new template if called again.
                    node.children.clear();
                    break;
                }
            }

            if ( newListElemTemplate == null && ( listElemTemplate != null && listElemTemplate.isList()
                    && listElemTemplate.children.size() != 0 ) ) {
                for ( MaapiPath templatePath : listElemTemplate.children ) {
                    final MaapiReader templateChild = ( MaapiReader ) templatePath;
                    final MaapiReader readerChild = node.elem( templateChild.getKey() );
                    buildTree( channel, readerChild, templateChild );
                }
                return;
            }

            if ( newListElemTemplate != null ) {
                try {
                    for ( MaapiReader child : channel.iterateListKeys( node ) ) {
                        buildTree( channel, child, newListElemTemplate );
                    }
                    return;
                } catch ( MaapiChannelException e ) {
                    // Only an XPath error for a list inside a choice case is tolerated, taken as
                    // the case not being active; the list then stays empty. Every other failure is
                    // rethrown.
                    if ( e.getCause() instanceof ConfException ) {
                        ConfException cause = ( ConfException ) e.getCause();
                        if ( cause.getErrorCode() == ErrorCode.ERR_XPATH ) {
                            // Find if node exist in non-activated case
                            CSNode schemaNode = node.node;
                            boolean isInCase = false;
                            while ( schemaNode != null ) {
                                if ( schemaNode.isCase() ) {
                                    isInCase = true;
                                    break;
                                }
                                schemaNode = schemaNode.getParentNode();
                            }
                            if ( !isInCase ) {
                                throw e;
                            }
                            logger.debug( "Unable to fetch elements in list '" + node.getName()
                                    + "', it exist in not activated case '" + schemaNode.getTag() + "'" );
                        } else {
                            throw e;
                        }
                    }
                    return;
                }
            }

            // Else, go element by element
            for ( MaapiPath childPath : node.children ) {
                final MaapiReader childReader = ( MaapiReader ) childPath;
                buildTree( channel, childReader, listElemTemplate );
            }

        } else {
            // Entries built from a template receive the template's leaves and subtree; go() is
            // used so an existing child is reused rather than duplicated.
            if ( listElemTemplate != null ) {
                node.leafList.addAll( listElemTemplate.leafList );

                for ( MaapiPath templChild : listElemTemplate.children ) {
                    MaapiReader child = node.go( templChild.element );
                    buildTree( channel, child, ( MaapiReader ) templChild );
                }
            } else {
                for ( MaapiPath child : node.children ) {
                    buildTree( channel, ( MaapiReader ) child, null );
                }
            }
        }
    }

    public ConfXMLParam[] compile( MaapiChannel channel ) {

        // What we will send to NSO
        List< ConfXMLParam > paramList = new ArrayList<>( 30 );

        String basePath = asKeyPath();

        buildTree( channel, this, null );

        compile( channel, true, basePath, paramList );

        return paramList.toArray( new ConfXMLParam[paramList.size()] );
    }

    /**
     * Emits start/value/leaf/stop params depth first; the index of every requested leaf is
     * recorded in valueMap as a ConfParamIndex so applyResult can pick its value from the same
     * position in the reply. Example: if four params are already in the list, the next leaf gets
     * index 4.
     */
    protected void compile( MaapiChannel channel, boolean compilationRoot, String parentPath, List< ConfXMLParam > list ) {
        if ( compilationRoot && isList() ) {
            throw new MaapiPathException( "Root element can not be a list." );
        }
        String keypath;
        // The compilation root and list entries reuse the parent path instead of appending their
        // element, because the list node itself emits no start/stop and the entry key is appended
        // by the list before recursing.
        if ( ( compilationRoot ) || isListElement() ) {
            keypath = parentPath;
        } else {
            keypath = parentPath + '/' + this.element;
        }

        if ( !isList() && !compilationRoot ) {
            list.add( ConfXmlUtil.createParam( "start", keypath ) );
        }

        if ( isListElement() ) {
            List< CSNode > keyNameList = node.getKeys();
            ConfObject[] keyValues = key.elements();

            // The key arity must match the schema exactly; a shorter or longer ConfKey would
            // misalign key names and values below.
            if ( keyNameList.size() != keyValues.length ) {
                throw new IllegalStateException( "List on kp: " + keypath + ", requires " + keyNameList
                        + " keys. Found: " + keyValues.length + " key values." );
            }
            for ( int i = 0; i < keyNameList.size(); i++ ) {
                final CSNode keyName = keyNameList.get( i );
                final ConfObject keyValue = keyValues[i];
                // Key values are put straight into valueMap so they are readable after the read
                // without being requested as leaves.
                valueMap.put( keyName.getTag(), ( ConfValue ) keyValue );
                list.add( ConfXmlUtil.createParam( "value", keypath + '/' + keyName.getTag(), keyValue ) );
            }
        }

        Map< String, Boolean > choiceMap = null;
        if ( node.getChoices() != null ) {
            choiceMap = new HashMap<>();
            for ( CSChoice choice : node.getChoices() ) {
                choiceMap.put( choice.getTag(), Boolean.TRUE );
            }
        }

        if ( leafList.size() != 0 ) {

            for ( final String leaf : leafList ) {

                // Choice names cannot be fetched as leaves, so the active case is asked for over
                // the channel and stored as its tag string, or null when no case is active.
                if ( ( choiceMap != null ) && choiceMap.containsKey( leaf ) ) {

                    // Fetch the case that is active for this leaf.
                    ConfTag selectedCase = channel.getCase( this, leaf );

                    if ( selectedCase != null ) {
                        valueMap.put( leaf, new ConfBuf( selectedCase.getTag() ) );
                    } else {
                        valueMap.put( leaf, null );
                    }
                } else {
                    valueMap.put( leaf, new ConfParamIndex( list.size() ) );
                    list.add( ConfXmlUtil.createParam( "leaf", keypath + '/' + leaf ) );
                }
            }
        }

        if ( children.size() != 0 ) {
            for ( final MaapiPath child : children ) {
                MaapiReader reader = ( MaapiReader ) child;

                String kp = keypath;
                // List entries add their key to the path their children are built on, e.g. "/a/b"
                // plus "{k1}".
                if ( key != null ) {
                    kp += key.toString();
                }

                reader.compile( channel, false, kp, list );
            }
        }

        if ( !isList() && !compilationRoot ) {
            list.add( ConfXmlUtil.createParam( "stop", keypath ) );
        }
    }

    public void applyResult( ConfXMLParam[] result ) {
        _applyResult( result, 0 );
    }

    /**
     * Walks the tree in the same order compile() emitted params; each child scans forward from the
     * shared position to the first param, not a stop, whose tag matches the child's schema tag, so children
     * must keep the order they had at compile time or values land on the wrong node. A list without
     * entries sent no params, so it matches nothing and leaves the position to its next sibling.
     */
    private void _applyResult( ConfXMLParam[] result, int currentPos ) {

        if ( valueMap != null && valueMap.size() != 0 ) {
            for ( String leaf : leafList ) {
                ConfValue confValue = valueMap.get( leaf );

                // Only leaves still holding a ConfParamIndex are resolved here; choice leaves were
                // already given their active case (or null) during compile and are left untouched.
                if ( confValue instanceof ConfParamIndex ) {
                    ConfValue value = ( ConfValue ) result[( ( ConfParamIndex ) confValue ).getIndex()].getValue();
                    // A missing leaf is stored as null, so get() returns null for both "not set"
                    // and "not requested yet" once locked; containsKey is what tells them apart.
                    if ( value instanceof ConfNoExists ) {
                        valueMap.put( leaf, null );
                    } else if ( value == null ) {
                        if ( SchemaUtil.getSchemaNode( this.asTag() + '/' + leaf ).isEmptyLeaf() ) {
                            valueMap.put( leaf, ConfEmpty.EMPTY_LEAF );
                        } else {
                            valueMap.put( leaf, null );
                        }
                    } else {
                        valueMap.put( leaf, value );
                    }
                }
            }
        }

        for ( MaapiPath child : children ) {
            if ( child.isList() && child.children.isEmpty() ) {
                continue;
            }

            while ( currentPos < result.length ) {
                ConfXMLParam param = result[currentPos];

                if ( !( param instanceof ConfXMLParamStop ) && param.getTag().equals( child.node.getTag() ) ) {
                    // A presence container is marked as existing only when its matching param is a
                    // start tag; any other param with that tag means it is absent, and go() will
                    // then refuse to enter it.
                    if ( child.isPresenceContainer() ) {
                        ( ( MaapiReader ) child ).presenceContainerExists = ( param instanceof ConfXMLParamStart );
                    }
                    break;
                } else {
                    currentPos++;
                }
            }
            ( ( MaapiReader ) child )._applyResult( result, currentPos );
            // The next child scans on after this child's match, so entries of one list each find
            // their own start.
            currentPos++;
        }
    }

    /**
     * Prints the tree of for this path.
     *
     * @param node
     */
    public static void printTree( MaapiReader node ) {
        printTree( "  ", logger, Level.DEBUG, node );
    }

    /**
     * Prints the tree for this path.
     *
     * @param logger
     * @param level
     * @param node
     */
    public static void printTree( Logger logger, Level level, MaapiReader node ) {
        printTree( "  ", logger, level, node );
    }

    private static void printTree( String offset, Logger logger, Level level, MaapiReader node ) {

        if ( logger.isEnabledFor( level ) ) {
            if ( node.isAllListElements() ) {
                if ( node.isReadOnly() ) {
                    logger.log( level, offset + "* " + node.valueMap );
                } else {
                    logger.log( level, offset + "* " + node.leafList );
                }
            } else if ( node.isListElement() ) {
                if ( node.isReadOnly() ) {
                    logger.log( level, offset + node.key + " " + node.valueMap );
                } else {
                    logger.log( level, offset + node.key + " " + node.leafList );
                }
            } else {
                if ( node.isReadOnly() ) {
                    if ( node.isPresenceContainer() ) {
                        logger.log( level, offset + node.element + " [P" + ( node.presenceContainerExists ? "" : ";x" ) + "]: "
                                + node.valueMap );
                    } else {
                        logger.log( level, offset + node.element + ": " + node.valueMap );
                    }
                } else {
                    logger.log( level, offset + node.element + ": " + node.leafList );
                }
            }
        }

        for ( MaapiPath child : node.children ) {
            printTree( offset + "  ", logger, level, ( MaapiReader ) child );
        }
    }

    /**
     * This is a very simple and nothing fancy toString method.
     *
     * @return a plain representation of the XPath.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if ( parent == null ) {
            sb.append( getClass().getSimpleName() ).append( ": " ).append( '[' );
        }

        if ( parent != null ) {
            sb.append( parent.toString() );
            sb.append( " => [" );
        }

        if ( element != null ) {
            sb.append( "E=" ).append( '\'' ).append( element ).append( '\'' );
        }

        if ( key != null ) {
            sb.append( "K=" ).append( '\'' ).append( key ).append( "'" );
        }

        if ( allListElements ) {
            sb.append( "*" );
        }

        sb.append( ']' );

        return sb.toString();
    }

    public String[] getLeafs() {
        List< String > leafs = new ArrayList<>();

        if ( readOnly ) {
            leafs.addAll( valueMap.keySet() );
        } else {
            leafs.addAll( leafList );
        }

        return leafs.toArray( new String[leafs.size()] );
    }

    /**
     * Placeholder value holding a param position or entry number until replaced. It equals
     * nothing, not even itself, and cannot be encoded, so it must never reach NSO as a value.
     */
    protected static class ConfParamIndex extends ConfValue {
        private int index;

        public ConfParamIndex( int index ) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "[" + index + ']';
        }

        @Override
        public boolean equals( Object o ) {
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        public ConfEObject encode() {
            return null;
        }

    }

}
