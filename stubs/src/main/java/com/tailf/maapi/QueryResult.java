/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** The rows of a query started with Maapi.queryStart, one {@link Entry} per row. */
public class QueryResult<T> implements Iterable<QueryResult.Entry<T>> {

    private final List<Entry<T>> rows;

    QueryResult(List<Entry<T>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<QueryResult.Entry<T>> iterator() {
        return rows.iterator();
    }

    /** Ends the query; the rows are already fetched, so nothing is left to release. */
    public void stop() throws IOException, ConfException {
    }

    /** One row of a query result: one value per selection expression. */
    public static class Entry<T> {

        private final List<T> values;

        Entry(List<T> values) {
            this.values = values;
        }

        public List<T> value() {
            return values;
        }
    }
}
