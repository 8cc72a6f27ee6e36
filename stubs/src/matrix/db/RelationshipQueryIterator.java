// Stand-in for the PLM server (a host program that is not available here): rows of a query over
// connections, read as those of QueryIterator.
package matrix.db;

import java.util.List;
import java.util.Map;

public class RelationshipQueryIterator extends QueryIterator {
    RelationshipQueryIterator(List<Map<String, String>> rows) {
        super(rows);
    }
}
