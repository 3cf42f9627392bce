/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A part of a keypath or a value. */
public interface ConfObject {
}
