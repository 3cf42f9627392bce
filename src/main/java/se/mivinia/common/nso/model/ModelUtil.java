/*
 * Navigates a NAVU tree lazily, from a root container down to namespace nodes, the service and
 * device lists and their entries, and caches each node in a field the first time it is fetched.
 * Each getter builds on the one above it. The root needs a NavuContext, taken either from the
 * constructor or, on first use, from the MaapiChannel. Namespace nodes hang off the root, and
 * containers and lists hang off those. Entry lookups accept a String or ConfKey key, and close
 * releases the channel only when the instance was built from one.
 */
package se.mivinia.common.nso.model;

import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNamespace;
import com.tailf.navu.NavuContainer;
import com.tailf.navu.NavuContext;
import com.tailf.navu.NavuException;
import com.tailf.navu.NavuList;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.MaapiChannel;

public class ModelUtil implements AutoCloseable
{
    private static final Logger logger = Logger.getLogger(ModelUtil.class);

    /**
     * Set directly by one constructor, or filled from maapiChannel on the first getNavuContext
     * call.
     */
    protected NavuContext navuContext;

    /**
     * Each of these stays null until its getter first runs, then the same node is returned every
     * time. Nothing resets them, so they stay tied to the context they were first built from.
     */
    private NavuContainer root;
    private NavuContainer ncsNamespace;
    private NavuContainer servicesContainer;
    private NavuList serviceList;
    private NavuContainer devicesContainer;
    private NavuList deviceList;
    private NavuContainer propertiesContainer;
    private NavuContainer aaaNamespace;
    private NavuContainer aaaContainer;
    private NavuContainer nacmNamespace;
    private NavuContainer nacmContainer;

    /**
     * Null when built with the NavuContext constructor, in which case close does nothing.
     */
    private MaapiChannel maapiChannel;
    
    
    /**
     * The context is not fetched here; the channel is asked for it only when a node is first
     * needed.
     */
    public ModelUtil(MaapiChannel maapiChannel)
    {
        this.maapiChannel = maapiChannel;
    }

    /**
     * With this constructor the instance holds no channel, so close leaves the source of the
     * context untouched.
     */
    public ModelUtil(NavuContext navuContext)
    {
        this.navuContext = navuContext;
    }

    public NavuContext getNavuContext()
    {
        // Precondition: one of the two constructors supplied a non-null value. The channel is
        // asked only once, because its result is stored.
        if (navuContext == null)
        {
            navuContext = maapiChannel.getNavuContext();
        }
        return navuContext;
    }

    public NavuContainer getRoot()
    {
        if (root == null)
        {
            root = new NavuContainer(getNavuContext());
        }
        return root;
    }

    public NavuContainer getNcsNamespace() throws NavuException
    {
        if (ncsNamespace == null)
        {
            // Hash of the ncs namespace
            ncsNamespace = getRoot().container(469622343);
        }
        return ncsNamespace;
    }

    public NavuContainer getAaaNamespace() throws NavuException
    {
        if (aaaNamespace == null)
        {
            // The namespace id is resolved at runtime from the "aaa" prefix through ConfNamespace
            // rather than written as a number.
            aaaNamespace = getRoot().container(ConfNamespace.findNamespaceFromPrefix("aaa").id());
        }
        return aaaNamespace;
    }

    public NavuContainer getAaaContainer() throws NavuException
    {
        if (aaaContainer == null)
        {
            // Looked up by name inside the aaa namespace node, so the first call also builds the
            // root and the namespace node.
            aaaContainer = getAaaNamespace().container("aaa");
        }
        return aaaContainer;
    }

    public NavuContainer getNacmNamespace() throws NavuException
    {
        if (nacmNamespace == null)
        {
            // Same runtime prefix lookup as the aaa namespace, here for "nacm".
            nacmNamespace = getRoot().container(ConfNamespace.findNamespaceFromPrefix("nacm").id());
        }
        return nacmNamespace;
    }

    public NavuContainer getNacmContainer() throws NavuException
    {
        if (nacmContainer == null)
        {
            nacmContainer = getNacmNamespace().container("nacm");
        }
        return nacmContainer;
    }

    public NavuContainer getServicesContainer() throws NavuException
    {
        if (servicesContainer == null)
        {
            // Looked up by numeric id under the node from getNcsNamespace, so the first call also
            // builds the root and that namespace node.
            servicesContainer = getNcsNamespace().container(284312249);
        }
        return servicesContainer;
    }

    public NavuList getServiceList() throws NavuException
    {
        if (serviceList == null)
        {
            // The list is looked up under the services container, so getService relies on that
            // chain.
            serviceList = getServicesContainer().list(855380710);
        }
        return serviceList;
    }

    public NavuContainer getDevicesContainer() throws NavuException
    {
        if (devicesContainer == null)
        {
            // A sibling of the services container under the same namespace node.
            devicesContainer = getNcsNamespace().container(270307409);
        }
        return devicesContainer;
    }

    public NavuList getDeviceList() throws NavuException
    {
        if (deviceList == null)
        {
            deviceList = getDevicesContainer().list(617911018);
        }
        return deviceList;
    }

    public NavuContainer getPropertiesContainer() throws NavuException
    {
        if (propertiesContainer == null)
        {
            // Hangs under the services container rather than directly under the namespace node.
            propertiesContainer = getServicesContainer().container(1953873399);
        }
        return propertiesContainer;
    }

    /**
     * Only String and ConfKey keys are accepted; a null key or any other type throws
     * IllegalArgumentException before the list is touched. A key with no matching entry is not an
     * error: the null from elem is logged at debug level and returned, so callers must check for
     * null.
     */
    public NavuContainer getService(Object key) throws NavuException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("key can not be null");
        }

        NavuContainer service;
        if (key instanceof ConfKey)
        {
            service = getServiceList().elem((ConfKey) key);
        }
        else if (key instanceof String)
        {
            service = getServiceList().elem((String) key);
        }
        else
        {
            throw new IllegalArgumentException("Trying to retrieve list entry with unknown key type: "
                    + key.getClass().getSimpleName() + "[" + key + "]. Use String or ConfKey");
        }

        if (service == null)
        {
            logger.debug("Unable to locate service with key: " + key.getClass().getSimpleName() + "[" + key.toString()
                    + "]");
        }

        return service;
    }

    /**
     * Same key rules and null-on-miss handling as getService, applied to the device list.
     */
    public NavuContainer getDevice(Object key) throws NavuException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("key can not be null");
        }

        NavuContainer device;
        if (key instanceof ConfKey)
        {
            device = getDeviceList().elem((ConfKey) key);
        }
        else if (key instanceof String)
        {
            device = getDeviceList().elem((String) key);
        }
        else
        {
            throw new IllegalArgumentException("Trying to retrieve list entry with unknown key type: "
                    + key.getClass().getSimpleName() + "[" + key + "]. Use String or ConfKey");
        }

        if (device == null)
        {
            logger.debug("Unable to locate device with key: " + key.getClass().getSimpleName() + "[" + key.toString()
                    + "]");
        }

        return device;
    }

    /**
     * Checks the device-type choice in a fixed order and the first match wins: a netconf leaf,
     * then cli, generic and snmp containers. For netconf and snmp the result is that literal name;
     * for cli and generic it is the ned-id leaf as a string, so a cli device yields its ned-id
     * rather than "cli". If none exists it throws NoSuchFieldException naming the device.
     */
    public String getDeviceType(NavuContainer device) throws NavuException, NoSuchFieldException
    {
        String deviceType = null;

        if (device.container("device-type").leaf("netconf").exists())
        {
            deviceType = "netconf";
        }
        else if (device.container("device-type").container("cli").exists())
        {
            deviceType = device.container("device-type").container("cli").leaf("ned-id").valueAsString();
        }
        else if (device.container("device-type").container("generic").exists())
        {
            deviceType = device.container("device-type").container("generic").leaf("ned-id").valueAsString();
        }
        else if (device.container("device-type").container("snmp").exists())
        {
            deviceType = "snmp";
        }
        else
        {
            throw new NoSuchFieldException(String.format("No valid device type could be determined for %s",
                    device.getName()));
        }

        return deviceType;
    }
    
    @Override
    public void close() throws Exception
    {
        // Only the channel is closed; a context passed in directly is left for its owner.
        if (maapiChannel != null)
        {
            maapiChannel.close();
        }
    }
}
