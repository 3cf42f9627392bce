/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** What a diff iteration callback asks for next: go on with siblings, or also descend. */
public enum DiffIterateResultFlag {
    ITER_CONTINUE,
    ITER_RECURSE
}
