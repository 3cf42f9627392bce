/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfValue;

/** Callback that receives each node an XPath evaluation selects. */
public interface MaapiXPathEvalResult {

    XPathNodeIterateResultFlag result(ConfObject[] kp, ConfValue value, Object state);
}
