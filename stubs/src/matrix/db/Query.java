// Stand-in for the PLM server (a host program that is not available here): query over business
// objects; the iterator holds a snapshot of the matching objects in id order.
package matrix.db;

import matrix.util.StringList;

public class Query {
    private String mType = "*";
    private String mWhere = "";

    public Query() {
    }

    public void setVaultPattern(String pattern) {
    }

    public void setBusinessObjectType(String typePattern) {
        mType = typePattern;
    }

    public void setWhereExpression(String where) {
        mWhere = where == null ? "" : where;
    }

    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws Exception {
        return new QueryIterator(Mql.rows(ctx, false, mType, mWhere, selects));
    }

    public void close(Context ctx) throws Exception {
    }
}
