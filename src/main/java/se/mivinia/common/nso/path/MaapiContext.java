/*
 * Adds to a MaapiPath node what it needs to act through MAAPI: numbered channels, a default
 * channel, per-path config factories, inherited static info and an alias. Channel state lives only
 * on the head node: the four channel accessors go through getHead, so every node of one path
 * shares it. The navigation overrides only narrow return types, and their casts expect the nodes
 * MaapiPath returns to be MaapiContext instances. create, delete, exists, getValues and setValues
 * hand this node to a channel chosen by object, by id or by default; the mutating ones return this
 * or the new entry for chaining.
 */
package se.mivinia.common.nso.path;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.navu.NavuContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.ConfXmlUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.util.ConfXMLTree;

/**
 * Extension of the MaapiPath class for data handling inside the Maapi hierarchical structure,
 * with attached channels, configs and static info.
 */
public class MaapiContext extends MaapiPath
{
    private static final Logger logger = Logger.getLogger(MaapiContext.class);

    /**
     * Created on the first addConfig call; holds one factory per path.
     */
    private Map<String, ConfXMLTree.Factory> configMap;
    /**
     * Null means inherit: getStaticInfo walks up the parents until it finds a node with its own
     * map.
     */
    private Map<String, ConfValue> staticInfo;
    
    /**
     * Used only on the head node; on other nodes it stays null because both channel accessors go
     * through getHead.
     */
    private Map<Integer, MaapiChannel> channels;
    private MaapiChannel defaultChannel;
    
    private String alias;
    
    /**
     * Filled by asNavuContainer and kept for later calls.
     */
    protected NavuContainer navuContainer;

    /**
     * Constructors are package-private; outside the package, instances come from the static
     * factories and from navigation.
     */
    MaapiContext(boolean root, String namespace, String element)
    {
        super(root, namespace, element);
    }
    
    MaapiContext(MaapiPath parent)
    {
        super(parent);
    }
    
    MaapiContext(MaapiPath parent, String element)
    {
        super(parent, element);
    }
    
    MaapiContext(MaapiPath parent, String namespace, String element)
    {
        super(parent, namespace, element);
    }
    
    MaapiContext()
    {
        super();
    }

    public ConfXMLTree.Factory getConfig(String path)
    {
        // Returns null both when no config was ever added and when none is stored for this path.
        if(configMap != null)
        {
            return configMap.get(path);
        }
        return null;
    }

    public MaapiContext addConfig(ConfXMLTree.Factory config, String path)
    {
        if(configMap == null)
        {
            configMap = new HashMap<String, ConfXMLTree.Factory>();
        }
        
        // A duplicate path throws IllegalStateException and leaves the existing factory in place.
        if(configMap.containsKey(path))
        {
            throw new IllegalStateException("Unable to add config on path, use key() to create new instance");
        }
        configMap.put(path, config);
        return this;
    }
    
    /**
     * Recurses through parent links until a node with a non-null map is found, and returns null if
     * none has one up to the top. The cast expects every parent to be a MaapiContext.
     */
    public Map<String, ConfValue> getStaticInfo()
    {
        if(staticInfo == null && parent != null)
        {
            return ((MaapiContext)parent).getStaticInfo();
        }
        
        return staticInfo;
    }

    @Override
    public MaapiContext getParent()
    {
        // These overrides only cast the inherited result so MaapiContext methods can be chained; a
        // parent or child of another MaapiPath type would raise ClassCastException.
        return (MaapiContext) super.getParent();
    }
    
    @Override
    public MaapiContext getParent(String element)
    {
        return (MaapiContext) super.getParent(element);
    }
    
    @Override
    public MaapiContext getParent(String element, boolean getListNode)
    {
        return (MaapiContext) super.getParent(element, getListNode);
    }
    
    @Override
    public MaapiContext getHead()
    {
        return (MaapiContext) super.getHead();
    }
    
    @Override
    public MaapiContext elem(ConfKey key)
    {
        return (MaapiContext) super.elem(key);
    }
    
    @Override
    public MaapiContext elem(ConfObject ... keys)
    {
        return (MaapiContext) super.elem(keys);
    }
    
    @Override
    public MaapiContext elem(String ... keys)
    {
        return (MaapiContext) super.elem(keys);
    }

    @Override
    public MaapiContext go(String element)
    {
        return (MaapiContext) super.go(element);
    }   
    
    @Override
    public MaapiContext go(String namespace, String element)
    {
        return (MaapiContext) super.go(namespace, element);
    }

    /**
     * Convenience method for creating an empty instance.
     */
    public static MaapiContext goEmpty()
    {
        return new MaapiContext();
    }

    public static MaapiContext goAs(Boolean root, String namespace, String element)
    {
        return new MaapiContext(root, namespace, element);
    }
    
    /**
     * Declares no checked exception: a ConfException from getKP is rethrown as MaapiPathException
     * with the cause attached.
     */
    public static MaapiContext fromPath(ConfPath path)
    {
        try
        {
            // Passing the class together with the cast expects the base factory to build
            // MaapiContext nodes.
            return (MaapiContext) MaapiContext.fromPath(MaapiContext.class, path.getKP());
        }
        catch(ConfException e)
        {
            throw new MaapiPathException("Unable to handle ConfPath", e);
        }
    }

    public static MaapiContext fromPath(ConfObject[] parts)
    {
        return (MaapiContext) MaapiContext.fromPath(MaapiContext.class, parts);
    }
    
    public static MaapiContext fromPath(String keypath)
    {
        return (MaapiContext) MaapiContext.fromPath(MaapiContext.class, keypath);
    }

    /**
     * Setting null makes this node inherit static info from its parent again.
     */
    public MaapiContext setStaticInfo(Map<String, ConfValue> staticInfo)
    {
        this.staticInfo = staticInfo;
        return this;
    }

    /**
     * Reads the head's map, so a channel set through any node of the path is found from any other,
     * e.g. setChannel(2, ch) on a child and then getChannel(2) on a sibling returns ch. An unknown
     * id, or no map at all, throws IllegalArgumentException.
     */
    public MaapiChannel getChannel(int channelId)
    {
        MaapiContext head = getHead();
        if(head.channels != null && head.channels.containsKey(channelId))
        {
            return head.channels.get(channelId);
        }
        else
        {
            throw new IllegalArgumentException(String.format("Channel with id: %s does not exist", channelId));
        }
    }

    public MaapiContext setChannel(int channelId, MaapiChannel channel)
    {
        // The map is created lazily on the head, and reusing an id replaces the earlier channel.
        // This node is returned, not the head.
        MaapiContext head = getHead();
        if(head.channels == null)
        {
            head.channels = new HashMap<Integer, MaapiChannel>();
        }
        head.channels.put(channelId, channel);
        return this;
    }
    
    /**
     * Throws until setDefaultChannel has been called, so every default-channel operation
     * (create(), exists(), newElem without a channel) fails before then.
     */
    public MaapiChannel getDefaultChannel()
    {
        MaapiContext head = getHead();
        if(head.defaultChannel != null)
        {
            return head.defaultChannel;
        }
        else
        {
            throw new IllegalArgumentException("Default channel does not exist");
        }
    }

    public MaapiContext setDefaultChannel(MaapiChannel channel)
    {
        MaapiContext head = getHead();
        head.defaultChannel = channel;
        return this;
    }
    
    //
    // Create area
    //
    public MaapiContext create()
    {
        // Creation needs a key on this node; without one, IllegalStateException is thrown and no
        // channel is called.
        if(key != null)
        {
            getDefaultChannel().create(this);
        }
        else
        {
            throw new IllegalStateException("Key is not set");
        }
        
        return this;
    }

    public MaapiContext create(MaapiChannel channel)
    {
        if(key != null)
        {
            channel.create(this);
        }
        else
        {
            throw new IllegalStateException("Key is not set");
        }
        
        return this;
    }

    public MaapiContext create(int channelId)
    {
        // An unknown id throws from getChannel before the key is checked.
        MaapiChannel channel = getChannel(channelId);
        return create(channel);
    }
    
    public MaapiContext newElem(String ... key)
    {
        // Creates and returns the node from elem(key), not this, so chaining continues on the new
        // entry.
        return elem(key).create(getDefaultChannel()); 
    }

    public MaapiContext newElem(ConfKey key)
    {
        return elem(key).create(getDefaultChannel());
    }

    public MaapiContext newElem(MaapiChannel channel, String... key)
    {
        return elem(key).create(channel);
    }

    public MaapiContext newElem(MaapiChannel channel, ConfKey key)
    {
        return elem(key).create(channel);
    }

    public MaapiContext newElem(int channelId, String... key)
    {
        return elem(key).create(channelId);
    }

    public MaapiContext newElem(int channelId, ConfKey key)
    {
        return elem(key).create(channelId);
    }
    
    //
    // Shared create area
    //
    public MaapiContext sharedCreate()
    {
        // Same key precondition and channel selection as create, but calls the channel's
        // sharedCreate.
        if(key != null)
        {
            getDefaultChannel().sharedCreate(this);
        }
        else
        {
            throw new IllegalStateException("Key is not set");
        }
        
        return this;
    }

    public MaapiContext sharedCreate(MaapiChannel channel)
    {
        if(key != null)
        {
            channel.sharedCreate(this);
        }
        else
        {
            throw new IllegalStateException("Key is not set");
        }
        
        return this;
    }

    public MaapiContext sharedCreate(int channelId)
    {
        MaapiChannel channel = getChannel(channelId);
        return sharedCreate(channel);
    }
    
    public MaapiContext newSharedElem(String ... key)
    {
        // The shared counterpart of newElem: returns the keyed node after sharedCreate on it.
        return elem(key).sharedCreate(getDefaultChannel()); 
    }

    public MaapiContext newSharedElem(ConfKey key)
    {
        return elem(key).sharedCreate(getDefaultChannel());
    }

    public MaapiContext newSharedElem(MaapiChannel channel, String... key)
    {
        return elem(key).sharedCreate(channel);
    }

    public MaapiContext newSharedElem(MaapiChannel channel, ConfKey key)
    {
        return elem(key).sharedCreate(channel);
    }

    public MaapiContext newSharedElem(int channelId, String... key)
    {
        return elem(key).sharedCreate(channelId);
    }

    public MaapiContext newSharedElem(int channelId, ConfKey key)
    {
        return elem(key).sharedCreate(channelId);
    }

    public MaapiContext delete(MaapiChannel channel)
    {
        // Unlike create, there is no key check and no default-channel overload; the channel
        // deletes whatever path this node stands for.
        channel.delete(this);
        return this;
    }

    public MaapiContext delete(int channelId)
    {
        MaapiChannel channel = getChannel(channelId);
        return delete(channel);
    }
    
    //
    // Exists area
    //
    public boolean exists(MaapiChannel channel)
    {
        return channel.exists(this);
    }

    public boolean exists(int channelId)
    {
        MaapiChannel channel = getChannel(channelId);
        return exists(channel);
    }

    public boolean exists()
    {
        // Throws if no default channel is set rather than reporting false.
        MaapiChannel channel = getDefaultChannel();
        return exists(channel);
    }
    
    //
    // Get values area
    //
    public Map<String, ConfValue> getValues(MaapiChannel channel, String[] params)
    {
        // The two calls are linked by the same tag: the params are first cached under asTag() for
        // this node, and the channel then reads values by those cached params.
        ConfXmlUtil.cacheGetParams(this.asTag(), this, params);
        return channel.getValuesByCachedParams(this.asTag(), this);
    }

    public Map<String, ConfValue> getValues(int channelId, String[] params)
    {
        MaapiChannel channel = getChannel(channelId);
        return getValues(channel, params);
    }
    
    //
    // Set values area
    //
    public MaapiContext setValues(MaapiChannel channel, List<ConfXMLTree.Entry> entries, String namespace)
    {
        // Wraps the entries in a fresh Factory and delegates; the namespace is passed through
        // unchanged.
        ConfXMLTree.Factory f = new ConfXMLTree.Factory();
        f.add(entries);
        channel.setValues(this, f, namespace);
        return this;
    }

    public MaapiContext setValues(int channelId, List<ConfXMLTree.Entry> entries, String namespace)
    {
        MaapiChannel channel = getChannel(channelId);
        return setValues(channel, entries, namespace);
    }

    public MaapiContext setValues(MaapiChannel channel, ConfXMLTree.Factory factory, String namespace)
    {
        channel.setValues(this, factory, namespace);
        return this;
    }

    public MaapiContext setValues(int channelId, ConfXMLTree.Factory factory, String namespace)
    {
        MaapiChannel channel = getChannel(channelId);
        return setValues(channel, factory, namespace);
    }
    
    public MaapiContext setSharedValues(MaapiChannel channel, ConfXMLTree.Factory factory, String namespace)
    {
        throw new IllegalAccessError("Not supported yet");
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }
    
    private void clear()
    {
        tagPath = null;
        templatePath = null;
        configMap = null;
        navuContainer = null;
    }

    public NavuContainer asNavuContainer(MaapiChannel channel)
    {
        // The first call resolves asConf() against a new root container on the given channel's
        // context and caches the node. Later calls return that cached node whatever channel is
        // passed. The cast expects the path to name a container.
        if (navuContainer == null)
        {
            try
            {
                navuContainer = (NavuContainer) new NavuContainer(channel.getNavuContext()).getNavuNode(asConf());
            }
            catch (ConfException e)
            {
                // The ConfException is rethrown unchecked, carrying only its message.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return navuContainer;
    }

    @Override
    public String toString()
    {
        // Recurses to the top, so the output runs from head to this node. E.g. a head with element
        // devices and a child with element device and key k gives "MaapiContext: [E='devices'] =>
        // [E='device'K='k']"; the prefix uses the head's runtime class name.
        StringBuilder sb = new StringBuilder();
        
        if(parent == null)
        {
            sb.append(getClass().getSimpleName()).append(": ").append('[');
        }

        if(parent != null)
        {
            sb.append(parent.toString());
            sb.append(" => [");
        }
        
        if(element != null)
        {
            sb.append("E='").append(element).append('\'');
        }

        if(key != null)
        {
            sb.append("K='").append(key).append("'");
        }
        
        sb.append(']');

        return sb.toString();
    }
}
