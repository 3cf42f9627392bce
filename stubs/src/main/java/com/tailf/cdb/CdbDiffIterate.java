/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfObject;
import com.tailf.conf.DiffIterateOperFlag;
import com.tailf.conf.DiffIterateResultFlag;

/** Callback of {@link CdbSubscription#diffIterate}, called once per changed node. */
public interface CdbDiffIterate {

    DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op, ConfObject oldValue,
                                  ConfObject newValue, Object state);
}
