/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfValue;

/** One column of a query row: the selected value and the keypath of the node it came from. */
public class ResultTypeKeyPathValue {

    private final ConfObject[] keyPath;
    private final ConfValue value;

    ResultTypeKeyPathValue(ConfObject[] keyPath, ConfValue value) {
        this.keyPath = keyPath;
        this.value = value;
    }

    public ConfValue confValue() {
        return value;
    }

    public ConfObject[] keyPath() {
        return keyPath;
    }
}
