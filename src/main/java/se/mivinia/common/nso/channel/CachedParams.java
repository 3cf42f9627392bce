package se.mivinia.common.nso.channel;

import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains cached query params. Every set of ConfXMLParam's has unique identifier (a key) and its own CachedParams entry.
 */

public class CachedParams {
    /** I.e. "/ncs:devices/ncs:device{router_one}/config/r:sys/interfaces/interface{eth2}" */
    private String templateKeypath;
    /** I.e. ["modifiesOperShowcase", "enabled", "description", "ip/address/prefix-length"] */
    private String[] leafs;
    /** Used to submit the params to MAAPI */
    private ConfXMLParam[] confXMLParams;
    /** Leaf -> value link */
    private Map<String, ConfXMLParamValue> leafToValueMap;

    /**
     * The params array is stored as given, not copied; setValue only reaches values later
     * registered through linkLeafToValue.
     */
    public CachedParams(String templateKeypath, String[] leafs, ConfXMLParam[] confXMLParams) {
        this.templateKeypath = templateKeypath;
        this.leafs = leafs;
        this.confXMLParams = confXMLParams;
    }

    /**
     * Leaves the params unset so the builder can register leaf values first and attach the
     * finished array through setConfXMLParams.
     */
    public CachedParams(String templateKeypath, String[] leafs) {
        this.templateKeypath = templateKeypath;
        this.leafs = leafs;
    }

    public String getTemplateKeypath() {
        return templateKeypath;
    }

    public String[] getLeafs() {
        return leafs;
    }

    public ConfXMLParam[] getConfXMLParams() {
        return confXMLParams;
    }

    void setConfXMLParams(ConfXMLParam[] confXMLParams) {
        this.confXMLParams = confXMLParams;
    }

    /**
     * The map is created on first use, so an instance with no linked leaves still clears and looks
     * up without a null check.
     */
    private Map<String, ConfXMLParamValue> getLeafToValueMap() {
        if(leafToValueMap == null) {
            leafToValueMap = new HashMap<String, ConfXMLParamValue>();
        }

        return leafToValueMap;
    }

    /**
     * A second link for the same leaf replaces the first, so only the last value param for that
     * leaf can be set.
     */
    void linkLeafToValue(String leaf, ConfXMLParamValue value) {
        getLeafToValueMap().put(leaf, value);
    }

    /**
     * Changes the value inside the shared param object, so the next submit of getConfXMLParams
     * carries it without rebuilding the array.
     */
    public void setValue(String leaf, ConfValue value) {
        ConfXMLParamValue xmlValue = getLeafToValueMap().get(leaf);
        if(xmlValue == null) {
            throw new IllegalArgumentException("Unable to locate leaf: " + leaf + " in cached params");
        }

        xmlValue.setValue(value);
    }

    /**
     * Resets every param value as NO_EXISTS (used to reuse the cached object).
     */
    public void clearValues() {
        Map<String, ConfXMLParamValue> leafToValueMap = getLeafToValueMap();
        for(ConfXMLParamValue value : leafToValueMap.values()) {
            value.setValue(ConfXmlUtil.NO_EXISTS);
        }
    }
}
