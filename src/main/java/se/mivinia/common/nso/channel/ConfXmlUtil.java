package se.mivinia.common.nso.channel;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamCdbStart;
import com.tailf.conf.ConfXMLParamLeaf;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStartDel;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;
import com.tailf.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.conf.ConfEmpty;
import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.schema.SchemaException;
import se.mivinia.common.nso.schema.SchemaUtil;

public class ConfXmlUtil {
    /**
     * Plain HashMap with no locking or eviction; entries live until the class unloads and a reused
     * key overwrites the older entry.
     */
    private static final Map<String, CachedParams> QUERY_CACHE = new HashMap<String, CachedParams>();

    /**
     * One shared instance is written into every cleared or unset value param.
     */
    static final ConfNoExists NO_EXISTS = new ConfNoExists();

    /**
     * Creates a set of params for "get" operations, and caches them. Returns the key to be used later.
     */
    public static String cacheGetParams(String templateKeypath, String[] leafs) {
        // A random UUID gives each call its own key, so callers never overwrite one another's
        // entries.
        String paramKey = UUID.randomUUID().toString();

        cacheGetParams(paramKey, templateKeypath, leafs);

        return paramKey;
    }

    /**
     * Creates a set of params for "get" operations, and caches them.
     */
    public static CachedParams cacheGetParams(String paramKey, String templateKeypath, String[] leafs) {
        ConfXMLParam[] paramList = createGetParams(templateKeypath, leafs);
        CachedParams cachedParams = new CachedParams(templateKeypath, leafs, paramList);

        QUERY_CACHE.put(paramKey, cachedParams);

        return cachedParams;
    }

    /**
     * Creates a set of params for "get" operations, and caches them.
     */
    public static CachedParams cacheGetParams(String paramKey, MaapiPath path, String[] leafs) {
        ConfXMLParam[] paramList = createGetParams(path.asTemplate(), leafs);
        CachedParams cachedParams = new CachedParams(path.asTemplate(), leafs, paramList);

        QUERY_CACHE.put(paramKey, cachedParams);

        return cachedParams;
    }

    /**
     * Creates a set of params for "set" operations, and caches them. The cached object can be later used to set values. To get the params (that can be sent to Maapi) use the getConfXMLParams() method on the cached object.
     */
    public static CachedParams cacheSetParams(String paramKey, String templateKeypath, String[] leafs) {
        // Every value param starts as NO_EXISTS until setValue fills it.
        ConfValue[] values = new ConfValue[leafs.length];
        Arrays.fill(values, NO_EXISTS);
        CachedParams cachedParams = createSetCachedParams(templateKeypath, leafs, values);
        QUERY_CACHE.put(paramKey, cachedParams);
        return cachedParams;
    }

    /**
     * Fails fast rather than returning null, so a wrong key surfaces at the lookup instead of at a
     * later dereference.
     */
    public static CachedParams getCachedParams(String paramKey) {
        CachedParams params = QUERY_CACHE.get(paramKey);

        if(params == null) {
            throw new IllegalArgumentException("No query registered to key: " + paramKey);
        }

        return params;
    }

    /**
     * Creates a set of ConfXMLParam objects that can be submitted to Maapi to retrieve one or more leafs at a certain template path. Template paths and keypaths are similar with the major exception of list entry key assignments.
     * For example a "full" key asignment of list entry "router_one" would be [ncs:device:router_one] or {router_one}. So a template path of "/ncs:devices/ncs:device{router_one}/config" should be seen as "/ncs:devices/ncs:device[ncs:name='router_one']/config".
     * @param templateKeypath
     * I.e. "/ncs:devices/ncs:device{router_one}/config/r:sys/interfaces/interface{eth2}"
     * @param leafs
     * I.e. ["modifiesOperShowcase", "enabled", "description", "ip/address/prefix-length"]
     */
    public static ConfXMLParam[] createGetParams(String templateKeypath, String[] leafs) {
        // Leaf paths are appended to this prefix, so an empty one would produce keypaths rooted at
        // nothing.
        if(templateKeypath == null || templateKeypath.length() == 0) {
            throw new IllegalArgumentException("templateKeypath must be a value");
        }

        List<ConfXMLParam> paramList = new ArrayList<ConfXMLParam>();

        for(int i=0; i<leafs.length; i++) {
            String leaf = leafs[i];
            String keypath = NcsUtil.appendKeypath(templateKeypath + "/", leaf);

            // A plain leaf yields one "leaf" param; a nested path must open each level with
            // "start" and close it with "stop".
            if(leaf.indexOf('/') == -1) {
                paramList.add(createParam("leaf", keypath));
            }
            else {
                String[] parts = leaf.split("/");
                keypath = templateKeypath;
                for(int j=0; j < parts.length-1; j++) {
                    String part = parts[j];

                    keypath = NcsUtil.appendKeypath(keypath, part);

                    // A part ending in '}' is a list entry, for example "interface{eth2}", so its
                    // key values must follow the "start" to pick the entry.
                    if(part.length() > 0 && part.charAt(part.length()-1) == '}') {
                        paramList.add(createParam("start", keypath));

                        // Package {123} as a List Key
                        String keys = part.substring(part.indexOf('{') + 1, part.length()- 1);
                        // Key schema nodes are looked up on the entry keypath so each key value
                        // carries the right namespace and tag.
                        MaapiSchemas.CSNode[] listKeys = SchemaUtil.getListKeysSchemaNodes(keypath);

                        if(listKeys.length == 0) {
                            throw new RuntimeException("Unable to locate key namespaces and tags for list keypath: " + keypath);
                        }

                        if(listKeys.length == 1) {
                            paramList.add(createParam("value", listKeys[0], new ConfBuf(keys)));
                        }
                        else {
                            // Compount key list entry, expect the {} argument to be key values separated by commas.
                            String[] parsedKeys = NcsUtil.getKeysFromString(keys);
                            // With compound keys the count must match exactly, otherwise values
                            // would pair with the wrong key leaves.
                            if(parsedKeys.length != listKeys.length) {
                                throw new IllegalArgumentException("List keypath: " + keypath + " expects " + listKeys.length +
                                        " keys, got " + parsedKeys.length + " in argument!");
                            }

                            for(int k=0; k < parsedKeys.length; k++) {
                                paramList.add(createParam("value", listKeys[k], new ConfBuf(parsedKeys[k])));
                            }

                        }
                    }
                    else {
                        paramList.add(createParam("start", keypath));
                    }
                }

                // Add leaf value config
                keypath = NcsUtil.appendKeypath(keypath, parts[parts.length-1]);
                paramList.add(createParam("leaf", keypath));

                // Stop iterating the leaf levels
                for(int j=parts.length-1; j >= 1; j--) {
                    keypath = templateKeypath;
                    for(int k=0; k < j; k++) {
                        keypath = NcsUtil.appendKeypath(keypath, parts[k]);
                    }

                    paramList.add(createParam("stop", keypath));
                }
            }
        }

        return paramList.toArray(new ConfXMLParam[paramList.size()]);
    }

    /**
     * Creates a set of ConfXMLParam objects that can be submitted to Maapi to con/de/reconfigure one or more leafs at a certain template path.
     * Template paths and keypaths are similar with the major exception of list entry key assignments. For example a "full" key asignment of list entry "router_one" would be [ncs:device:router_one] or {router_one}.
     * So a template path of "/ncs:devices/ncs:device{router_one}/config" should be seen as "/ncs:devices/ncs:device[ncs:name='router_one']/config".
     * @param templateKeypath
     * I.e. "/ncs:devices/ncs:device{router_one}/config/r:sys/interfaces/interface{eth2}"
     * @param leafs
     * I.e. ["modifiesOperShowcase", "enabled", "description", "ip/address/prefix-length"]
     */
    public static ConfXMLParam[] createSetParams(String templateKeypath, String[] leafs, ConfObject[] values) {
        CachedParams params = createSetCachedParams(templateKeypath, leafs, values);
        return params.getConfXMLParams();
    }

    /**
     * Creates a set of ConfXMLParam objects that can be submitted to Maapi to con/de/reconfigure one or more leafs at a certain template path.
     * Template paths and keypaths are similar with the major exception of list entry key assignments. For example a "full" key asignment of list entry "router_one" would be [ncs:device:router_one] or {router_one}.
     * So a template path of "/ncs:devices/ncs:device{router_one}/config" should be seen as "/ncs:devices/ncs:device[ncs:name='router_one']/config".
     * @param templateKeypath
     * I.e. "/ncs:devices/ncs:device{router_one}/config/r:sys/interfaces/interface{eth2}"
     * @param leafs
     * I.e. ["modifiesOperShowcase", "enabled", "description", "ip/address/prefix-length"]
     */
    public static CachedParams createSetCachedParams(String templateKeypath, String[] leafs, ConfObject[] values) {
        if(templateKeypath == null || templateKeypath.length() == 0) {
            throw new IllegalArgumentException("templateKeypath must be a value");
        }

        // Values are matched to leaves by index, so the two arrays must be the same length.
        if(leafs.length != values.length) {
            throw new IllegalArgumentException("leafs and values must be mapped one to one, leafs: " + Arrays.toString(leafs) + ", values: " + Arrays.toString(values));
        }

        CachedParams cachedParams = new CachedParams(templateKeypath, leafs);
        List<ConfXMLParam> paramList = new ArrayList<ConfXMLParam>();

        for(int i=0; i<leafs.length; i++) {
            String leaf = leafs[i];
            String keypath = NcsUtil.appendKeypath(templateKeypath + "/", leaf);

            if(leaf.indexOf('/') == -1) {
                ConfXMLParam value = createParam("value", keypath, values[i]);
                // Only value params are registered, so CachedParams.setValue can later change that
                // leaf in place; key and stop params, and an empty leaf's create, are not settable.
                if(value instanceof ConfXMLParamValue) {
                    cachedParams.linkLeafToValue(leaf, (ConfXMLParamValue) value);
                }

                paramList.add(value);
            }
            else {
                String[] parts = leaf.split("/");
                keypath = templateKeypath;
                for(int j=0; j < parts.length-1; j++) {
                    String part = parts[j];

                    keypath = NcsUtil.appendKeypath(keypath, part);

                    if(part.length() > 0 && part.charAt(part.length()-1) == '}') {
                        paramList.add(createParam("start", keypath));

                        // Package {123} as a List Key
                        String keys = part.substring(part.indexOf('{') + 1, part.length()- 1);
                        MaapiSchemas.CSNode[] listKeys = SchemaUtil.getListKeysSchemaNodes(keypath);

                        if(listKeys.length == 0) {
                            throw new RuntimeException("Unable to locate key namespaces and tags for list keypath: " + keypath);
                        }

                        if(listKeys.length == 1) {
                            paramList.add(createParam("value", listKeys[0], new ConfBuf(keys)));
                        }
                        else {
                            // Compount key list entry, expect the {} argument to be key values separated by commas.
                            String[] parsedKeys = NcsUtil.getKeysFromString(keys);
                            if(parsedKeys.length != listKeys.length) {
                                throw new IllegalArgumentException("List keypath: " + keypath + " expects " + listKeys.length +
                                        " keys, got " + parsedKeys.length + " in argument!");
                            }

                            for(int k=0; k < parsedKeys.length; k++) {
                                paramList.add(createParam("value", listKeys[k], new ConfBuf(parsedKeys[k])));
                            }

                        }
                    }
                    else {
                        paramList.add(createParam("start", keypath));
                    }
                }

                // Add leaf value config
                keypath = NcsUtil.appendKeypath(keypath, parts[parts.length-1]);
                ConfXMLParam value = createParam("value", keypath, values[i]);
                if(value instanceof ConfXMLParamValue) {
                    cachedParams.linkLeafToValue(leaf, (ConfXMLParamValue) value);
                }

                paramList.add(value);

                // Stop iterating the leaf levels
                for(int j=parts.length-1; j >= 1; j--) {
                    keypath = templateKeypath;
                    for(int k=0; k < j; k++) {
                        keypath = NcsUtil.appendKeypath(keypath, parts[k]);
                    }

                    paramList.add(createParam("stop", keypath));
                }
            }
        }

        cachedParams.setConfXMLParams(paramList.toArray(new ConfXMLParam[paramList.size()]));
        return  cachedParams;
    }

    public static ConfXMLParam createParam(String type, String keypath) {
        return createParam(type, keypath, null);
    }

    public static ConfXMLParam createParam(String type, String keypath, ConfObject value, Object... args) {
        MaapiSchemas.CSNode node = SchemaUtil.getSchemaNode(keypath);
        if(node == null) {
            throw new SchemaException("Unable to locate schema node for keypath: " + keypath);
        }
        return createParam(type, node, value, args);
    }

    public static ConfXMLParam createParam(String type, MaapiSchemas.CSNode schemaNode, ConfObject value, Object... args) {
        if(schemaNode == null) {
            throw new NullPointerException("Can not create a ConfXMLParam of type: " + type + " when the schemaNode argument is null");
        }

        // Hashes are narrowed to int because the ConfXMLParam constructors used here take int
        // namespace and tag.
        int namespaceHash = (int) schemaNode.getNSHash();
        int tagHash = (int) schemaNode.getTagHash();

        switch(type) {
        case "start":
            return new ConfXMLParamStart(namespaceHash, tagHash);
        case "delete":
            return new ConfXMLParamStartDel(namespaceHash, tagHash);

        case "cdb":
            // "cdb" reads an optional Integer from args; a missing or non-Integer first arg
            // defaults to 0.
            int cdbInstance = 0;
            if(args.length > 0  && args[0] instanceof Integer) {
                cdbInstance = (Integer) args[0];
            }
            return new ConfXMLParamCdbStart(namespaceHash, tagHash, cdbInstance);

        case "leaf":
            return new ConfXMLParamLeaf(namespaceHash, tagHash);
        case "stop":
            return new ConfXMLParamStop(namespaceHash, tagHash);

        case "value":
            // Empty leafs carry no value: a null value creates one. Any other value, NO_EXISTS
            // (delete) included, is sent as a value param.
            if(schemaNode.isEmptyLeaf() && value == null) {
                return new ConfXMLParamLeaf(namespaceHash, tagHash);
            }

            // A null value is sent as NO_EXISTS instead of null.
            if(value == null) {
                value = NO_EXISTS;
            }
            return new ConfXMLParamValue(namespaceHash, tagHash, value);
        default:
            throw new IllegalArgumentException("'" + type + "' is an unknown ConfXMLParam type");
        }
    }

    /**
     * Relies on paramList having exactly one ConfXMLParamLeaf per leaf, in the same order as
     * leafs, with resultValues index-aligned to paramList.
     */
    public static Map<String, ConfValue> compileResultMap(String baseKeypath, String[] leafs, ConfXMLParam[] paramList, ConfXMLParam[] resultValues) {
        ValueMap<String, ConfValue> result = new ValueMap<String, ConfValue>();
        int leafIndex  = 0;

        // Stops once every leaf is filled, so trailing stop params are not scanned.
        for(int i=0; i < paramList.length && leafIndex != leafs.length; i++) {
            ConfXMLParam confXMLParam = paramList[i];
            if(confXMLParam instanceof ConfXMLParamLeaf) {
                ConfObject value = resultValues[i].getValue();
                if(value instanceof ConfNoExists) {
                    // A missing leaf is stored as a null value, not left out, so ValueMap.get
                    // still finds the key.
                    result.put(leafs[leafIndex++], null);
                }
                else if(value == null) {
                    // The result contains a null value. Is the ConfValue actually a empty leaf?
                    if(SchemaUtil.getSchemaNode(baseKeypath + '/' + leafs[leafIndex]).isEmptyLeaf()) {
                        result.put(leafs[leafIndex++], ConfEmpty.EMPTY_LEAF);
                    }
                    else {
                        result.put(leafs[leafIndex++], null);
                    }
                }
                else {
                    result.put(leafs[leafIndex++], (ConfValue) value);
                }
            }
        }

        return result;
    }

    public static Map<String, ConfValue> compileResultMap(CachedParams params, ConfXMLParam[] resultValues) {
        return compileResultMap(params.getTemplateKeypath(), params.getLeafs(), params.getConfXMLParams(), resultValues);
    }

    /**
     * A map used for storing NSO leaf values. Only allows get operations on keys that are in the map, to catch typos and so on.
     */
    public static class ValueMap<K, V> extends HashMap<K, V> {
        @Override
        public V get(Object key) {
            // Checks containsKey rather than a null result, because a leaf can be present with a
            // null value.
            if(!this.containsKey(key)) {
                throw new IllegalArgumentException("Value map does not contain key: " + key);
            }

            return super.get(key);
        }
    }

    public static String toString(ConfXMLParam[] params) {
        StringBuilder buff = new StringBuilder();
        for(ConfXMLParam param : params) {
            // The first 12 characters of each simple class name are dropped, so ConfXMLParamStart
            // prints as "Start"; any class name shorter than 12 would throw.
            buff.append(param.getClass().getSimpleName().substring(12)).append('[').append(param.getTag());
            if(param.getValue() != null) {
                buff.append(':').append(param.getValue().toString());
            }
            buff.append("] ");
        }
        return buff.toString();
    }
}
