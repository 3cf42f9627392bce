/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.ncs;

/** Releases the host resources held on behalf of a component. */
public class ResourceManager {

    private ResourceManager() {
    }

    /** The host forgets the component, so it is not finished again at shutdown. */
    public static void unregisterResources(Object owner) throws IllegalAccessException {
        // Only forgets the component; the real ResourceManager also closes the sockets registered
        // for the owner.
        NcsMain.unregister(owner);
    }
}
