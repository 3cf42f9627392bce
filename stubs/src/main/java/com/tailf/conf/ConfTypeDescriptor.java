/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import com.tailf.maapi.MaapiSchemas;

/** Describes a native type by its number. */
public class ConfTypeDescriptor {

    private final int nativeType;

    public ConfTypeDescriptor(int nativeType) {
        this.nativeType = nativeType;
    }

    @Override
    public String toString() {
        switch (nativeType) {
        case MaapiSchemas.C_BUF:
            return "C_BUF";
        case MaapiSchemas.C_UINT32:
            return "C_UINT32";
        case MaapiSchemas.C_UINT64:
            return "C_UINT64";
        case MaapiSchemas.C_EMPTY:
            return "C_EMPTY";
        case MaapiSchemas.C_ENUMERATION:
            return "C_ENUM";
        case MaapiSchemas.C_UNION:
            return "C_UNION";
        default:
            return "C_TYPE(" + nativeType + ")";
        }
    }
}
