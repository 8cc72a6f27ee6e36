// Stand-in for the PLM server (a host program that is not available here): query over connections;
// the iterator holds a snapshot of the matching connections in id order.
package matrix.db;

import matrix.util.StringList;

public class RelationshipQuery {
    private String mType = "*";
    private String mWhere = "";

    public RelationshipQuery() {
    }

    public void setVaultPattern(String pattern) {
    }

    public void setRelationshipType(String typePattern) {
        mType = typePattern;
    }

    public void setWhereExpression(String where) {
        mWhere = where == null ? "" : where;
    }

    public RelationshipQueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws Exception {
        return new RelationshipQueryIterator(Mql.rows(ctx, true, mType, mWhere, selects));
    }

    public void close(Context ctx) throws Exception {
    }
}
