/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** The rows of a query started with Maapi.queryStart, one {@link Entry} per row. */
public class QueryResult<T> implements Iterable<QueryResult.Entry<T>> {

    QueryResult() {
    }

    @Override
    public Iterator<QueryResult.Entry<T>> iterator() {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    public void stop() throws IOException, ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 4");
    }

    /** One row of a query result: one value per selection expression. */
    public static class Entry<T> {

        Entry() {
        }

        public List<T> value() {
            throw new UnsupportedOperationException("stand-in: filled by issue 4");
        }
    }
}
