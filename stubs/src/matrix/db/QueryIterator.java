// Stand-in for the PLM server (a host program that is not available here): rows of a query, each a
// map from the selectable as asked to its value ("" when absent).
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryIterator implements Iterator<Map<String, String>> {
    private final Iterator<Map<String, String>> mRows;

    QueryIterator(List<Map<String, String>> rows) {
        mRows = rows.iterator();
    }

    public boolean hasNext() {
        return mRows.hasNext();
    }

    public Map<String, String> next() {
        return mRows.next();
    }

    public void close() {
    }
}
