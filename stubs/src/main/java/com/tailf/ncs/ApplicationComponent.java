/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.ncs;

/** A component the host starts: init(), then run() on its own thread, finish() at shutdown. */
public interface ApplicationComponent {

    void init() throws Exception;

    void run();

    void finish() throws Exception;
}
