/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

/** What an XPath evaluation callback asks for next. */
public enum XPathNodeIterateResultFlag {
    /**
     * This stub has only ITER_CONTINUE, while NSO also defines ITER_STOP.
     */
    ITER_CONTINUE
}
