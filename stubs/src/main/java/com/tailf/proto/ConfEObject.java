/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.proto;

/** A term of the host's wire encoding, as returned by encode(). */
public abstract class ConfEObject {
}
