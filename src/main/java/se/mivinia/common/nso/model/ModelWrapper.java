/*
 * Base for objects that read and write leaves under one keypath through a MaapiChannel, keeping a
 * per-instance map from each formatted path to its last known value. A read formats the path and
 * returns the cached value if that path was seen before; otherwise it fetches the value and stores
 * it, including a null result. A write goes to the channel and then overwrites the cache entry,
 * and instances sort by keypath.
 */
package se.mivinia.common.nso.model;

import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfList;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfUInt64;
import com.tailf.conf.ConfValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import se.mivinia.common.nso.channel.MaapiChannel;

public abstract class ModelWrapper implements Comparable<ModelWrapper>
{
    protected final String keypath;
    
    protected MaapiChannel maapiChannel;
    /**
     * Keyed by the fully formatted path and never cleared, so a value changed elsewhere after it
     * was read is not seen again through this instance.
     */
    protected Map<String, ConfValue> cache;

    public ModelWrapper(MaapiChannel maapiChannel, String keypath)
    {
        this.keypath = keypath;
        this.maapiChannel = maapiChannel;        
        this.cache = new HashMap<String, ConfValue>();
    }

    public String getKeypath()
    {
        return keypath;
    }
    
    public MaapiChannel getMaapiChannel()
    {
        return maapiChannel;
    }

    public boolean exists()
    {
        return maapiChannel.exists(keypath);
    }

    @Override
    public int compareTo(ModelWrapper other)
    {
        // Plain String ordering of keypaths, so wrappers of different subclasses with equal
        // keypaths compare as 0.
        return keypath.compareTo(other.keypath);
    }

    protected void setElemViaCache(ConfValue value, String fmt, Object... args)
    {
        String path = String.format(fmt, args);
        // The channel is written first, so the cache is updated only if setElem returns without
        // throwing.
        maapiChannel.setElem(value, path);
        cache.put(path, value);
    }

    protected ConfObject[][] deref(String fmt, Object... args) throws IOException, ConfException
    {
        return maapiChannel.getMaapi().deref(maapiChannel.getTransactionId(), fmt, args);
    }

    protected String getStringValueViaCache(String fmt, Object... args)
    {
        ConfValue v = getElemViaCache(fmt, args);
        // A missing value gives an empty string instead of null.
        return v != null ? v.toString() : "";
    }

    protected String getEnumLabelViaCache(String fmt, Object... args) throws ConfException
    {
        // The stored value must be a ConfEnumeration; the same formatted path is passed again so
        // its label can be looked up.
        ConfEnumeration type = (ConfEnumeration) getElemViaCache(fmt, args);
        return ConfEnumeration.getLabelByEnum(String.format(fmt, args), type);
    }

    protected int getIntValueViaCache(String fmt, Object... args)
    {
        return getIntValueViaCache(0, fmt, args);
    }

    protected int getIntValueViaCache(int defaultValue, String fmt, Object... args)
    {
        ConfUInt32 v = (ConfUInt32) getElemViaCache(fmt, args);
        // ConfUInt32 holds unsigned 32-bit values, and the narrowing cast turns values above
        // Integer.MAX_VALUE negative, e.g. 4294967295 becomes -1.
        return v != null ? (int) v.longValue() : defaultValue;
    }

    protected long getLongValueViaCache(String fmt, Object... args)
    {
        return getLongValueViaCache(0L, fmt, args);
    }
    
    protected long getLongValueViaCache(long defaultValue, String fmt, Object... args)
    {
        ConfUInt32 v = (ConfUInt32) getElemViaCache(fmt, args);
        // Reads the same ConfUInt32 type as the int variant but keeps the full unsigned range as a
        // long.
        return v != null ? v.longValue() : defaultValue;
    }

    protected BigInteger getBigIntegerValueViaCache(String fmt, Object... args)
    {
        ConfUInt64 v = (ConfUInt64) getElemViaCache(fmt, args);
        // A missing value gives BigInteger.ZERO.
        return v != null ? v.bigIntegerValue() : BigInteger.ZERO;
    }

    protected ConfList getLeafListViaCache(String fmt, Object... args)
    {
        return (ConfList) getElemViaCache(fmt, args);
    }

    private ConfValue getElemViaCache(String fmt, Object... args)
    {
        String path = String.format(fmt, args);
        // containsKey rather than a null check on get, so a cached null is returned without a
        // second fetch.
        if (cache.containsKey(path))
        {
            return cache.get(path);
        }
        else
        {
            ConfValue value = maapiChannel.getElem(path);
            cache.put(path, value);
            return value;
        }
    }
}
