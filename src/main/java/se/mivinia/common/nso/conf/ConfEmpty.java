/*
 * Represents an empty leaf value as one shared ConfValue instance. Equality is identity, and
 * toString returns a fixed marker text.
 */
package se.mivinia.common.nso.conf;

import com.tailf.conf.ConfValue;
import com.tailf.proto.ConfEObject;

public class ConfEmpty extends ConfValue
{
    public static final ConfEmpty EMPTY_LEAF = new ConfEmpty();
    
    /**
     * The constructor is private, so EMPTY_LEAF is the only instance, and that is why the identity
     * check in equals is enough.
     */
    private ConfEmpty()
    {     
    }

    @Override
    public String toString()
    {
        return "NODE_TYPE_EMPTY";
    }

    @Override
    public boolean equals(Object o)
    {
        return o == this;
    }
    
    @Override
    public int hashCode()
    {
        // Single shared instance, any fixed value will do
        return 123456789;
    }
    
    public ConfEObject encode()
    {
        return null;
    }
}
