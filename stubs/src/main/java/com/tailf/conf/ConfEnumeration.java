/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import com.tailf.maapi.MaapiSchemas;
import com.tailf.maapi.MaapiSchemas.CSNode;

/** An enumeration value: its ordinal, and the type that names it when known. */
public class ConfEnumeration extends ConfValue {

    private final int ordinal;
    private MaapiSchemas.CSType type;

    public ConfEnumeration(int ordinal) throws ConfException {
        this.ordinal = ordinal;
    }

    /** The label of the value in the enumeration leaf at the keypath (keys are ignored). */
    public static String getLabelByEnum(String keypath, ConfEnumeration value) throws ConfException {
        CSNode node = new ConfPath(keypath.replaceAll("\\{[^}]*\\}", "")).nodes().stream()
                .reduce((a, b) -> b).orElseThrow();
        return MaapiSchemas.valueToString(node.getType(), value);
    }

    public int getOrdinalValue() {
        return ordinal;
    }

    public void setCSType(MaapiSchemas.CSType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type == null ? Integer.toString(ordinal) : MaapiSchemas.valueToString(type, this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfEnumeration && ((ConfEnumeration) o).ordinal == ordinal;
    }

    @Override
    public int hashCode() {
        return ordinal;
    }
}
