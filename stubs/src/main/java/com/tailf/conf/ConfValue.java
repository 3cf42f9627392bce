/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A typed value; equal when class and value are equal. */
public abstract class ConfValue implements ConfObject {

    protected ConfValue() {
    }
}
