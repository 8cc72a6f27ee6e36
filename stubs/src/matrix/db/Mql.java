// Stand-in for the PLM server (a host program that is not available here): the command engine.
// Accepted forms (keywords case-insensitive, an optional final ";"):
//   temp query bus <type|*> * * [where '<expr>'] [limit N] [select s...] [dump [<sep>]]
//   query connection type <type|*> [where '<expr>'] [limit N] [select s...] [dump [<sep>]]
//   eval expr 'count TRUE' on <one of the two queries above>
//   print type|rel <T> select immediateattribute.hidden
//   run <file>            trigger on|off            verbose on|off
//   modify bus|connection <id|physicalid> [type T | add interface X | remove interface X | <attr> <value>]...
//   modify path <pathId> element <n> type <T> [element <m> type <U>]...
//   add interface <X> [attribute <a> <kind>]... [type <T>[,<T2>...]]
//   query path element <physicalid>|*
package matrix.db;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Mql {
    private static final List<String> KINDS = Arrays.asList("string", "integer", "real", "boolean", "timestamp");

    private final Context mCtx;
    private final Store mS;
    private boolean mDirty; // a data change was made with no transaction open

    private Mql(Context ctx, Store s) {
        mCtx = ctx;
        mS = s;
    }

    // Runs one command; returns its output without the final line break.
    public static String command(Context ctx, String cmd) throws Exception {
        Store s = ctx.store();
        synchronized (s) {
            Mql m = new Mql(ctx, s);
            try {
                return m.exec(cmd);
            } finally {
                if (m.mDirty && !ctx.mActive) {
                    s.save();
                }
            }
        }
    }

    // Rows for Query / RelationshipQuery: selectable as asked -> value.
    static List<Map<String, String>> rows(Context ctx, boolean rel, String type, String where, List<String> selects) throws Exception {
        Store s = ctx.store();
        synchronized (s) {
            List<Map<String, String>> rows = new ArrayList<>();
            String[] label = new String[1];
            for (Store.Obj o : find(s, rel, type, where, -1)) {
                Map<String, String> row = new LinkedHashMap<>();
                for (String sel : selects) {
                    row.put(sel, get(s, o, sel, label));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private String exec(String cmd) throws Exception {
        String c = cmd.trim();
        while (c.endsWith(";")) {
            c = c.substring(0, c.length() - 1).trim();
        }
        List<String> t = tokens(c);
        if (t.isEmpty()) {
            return "";
        }
        String w0 = t.get(0).toLowerCase();
        String w1 = t.size() > 1 ? t.get(1).toLowerCase() : "";
        if (w0.equals("temp") || (w0.equals("query") && w1.equals("connection"))) {
            return query(t, 0, false);
        }
        if (w0.equals("eval")) {
            if (!kw(t, 1, "expr") || !kw(t, 2, "count TRUE") || !kw(t, 3, "on")) {
                throw bad(c);
            }
            return query(t, 4, true);
        }
        if (w0.equals("query") && w1.equals("path")) {
            return queryPath(t);
        }
        // A print is accepted here only with the single select immediateattribute.hidden, and any
        // other form falls through to the bad-command error; the server's print type and print
        // relationship take many other selectables.
        if (w0.equals("print") && t.size() == 5 && kw(t, 3, "select") && kw(t, 4, "immediateattribute.hidden")) {
            return print(t, w1);
        }
        if (w0.equals("run")) {
            return run(c.substring(3).trim());
        }
        // Both commands are accepted and change nothing here, since this stub has no triggers and
        // no verbose output; on the server, trigger off stops triggers from firing for the
        // session.
        if ((w0.equals("trigger") || w0.equals("verbose")) && t.size() == 2 && (w1.equals("on") || w1.equals("off"))) {
            return "";
        }
        if (w0.equals("modify") && (w1.equals("bus") || w1.equals("connection"))) {
            return modifyObject(t, w1.equals("connection"));
        }
        if (w0.equals("modify") && w1.equals("path")) {
            return modifyPath(t);
        }
        if (w0.equals("add") && w1.equals("interface")) {
            return addInterface(t);
        }
        throw bad(c);
    }

    private String query(List<String> t, int i, boolean count) throws Exception {
        boolean rel;
        String type;
        if (kw(t, i, "temp") && kw(t, i + 1, "query") && kw(t, i + 2, "bus")) {
            rel = false;
            type = arg(t, i + 3);
            arg(t, i + 5);
            i += 6;
        } else if (kw(t, i, "query") && kw(t, i + 1, "connection") && kw(t, i + 2, "type")) {
            rel = true;
            type = arg(t, i + 3);
            i += 4;
        } else {
            throw bad(String.join(" ", t));
        }
        String where = "";
        String sep = null;
        int limit = -1;
        List<String> sel = new ArrayList<>();
        while (i < t.size()) {
            String k = t.get(i++).toLowerCase();
            if (k.equals("where")) {
                where = arg(t, i++);
            } else if (k.equals("limit")) {
                limit = Integer.parseInt(arg(t, i++));
            } else if (k.equals("select")) {
                while (i < t.size() && !kw(t, i, "dump")) {
                    sel.add(t.get(i++));
                }
            } else if (k.equals("dump")) {
                sep = i < t.size() ? t.get(i++) : ",";
            } else {
                throw new Exception("Unknown query clause '" + k + "'");
            }
        }
        List<Store.Obj> objs = find(mS, rel, type, where, limit);
        if (count) {
            return String.valueOf(objs.size());
        }
        List<String> lines = new ArrayList<>();
        String[] label = new String[1];
        for (Store.Obj o : objs) {
            if (sep != null) {
                List<String> fields = new ArrayList<>();
                for (String s : sel) {
                    fields.add(get(mS, o, s, label));
                }
                lines.add(String.join(sep, fields));
                continue;
            }
            lines.add((rel ? "connection " : "bus ") + o.mType + " " + o.mId);
            for (String s : sel) {
                if (s.equalsIgnoreCase("interface")) {
                    for (String x : o.mIfaces) {
                        lines.add("    interface = " + x);
                    }
                    continue;
                }
                String v = get(mS, o, s, label);
                if (label[0] != null) {
                    lines.add("    " + label[0] + " = " + v);
                }
            }
        }
        return String.join("\n", lines);
    }

    // Matching business objects (rel false) or connections, in id order.
    static List<Store.Obj> find(Store s, boolean rel, String type, String where, int limit) throws Exception {
        List<Store.Obj> r = new ArrayList<>();
        for (Store.Obj o : rel ? s.mConn : s.mBus) {
            if (limit >= 0 && r.size() >= limit) {
                break;
            }
            if ((type == null || type.equals("*") || type.equals(o.mType))
                    && (where.trim().isEmpty() || new Where(s, where, o).eval())) {
                r.add(o);
            }
        }
        return r;
    }

    // Value of a selectable on an object ("" when absent); label[0] gets the name to print, or null
    // when the object has no such attribute.
    static String get(Store s, Store.Obj o, String sel, String[] label) throws Exception {
        String rest = sel;
        String prefix = "";
        if (sel.startsWith("to.") || sel.startsWith("from.")) {
            prefix = sel.substring(0, sel.indexOf('.') + 1);
            rest = sel.substring(prefix.length());
            String end = prefix.equals("to.") ? o.mTo : o.mFrom;
            o = end == null ? null : s.mIndex.get(end);
        }
        label[0] = null;
        if (o == null) {
            return "";
        }
        label[0] = sel;
        String l = rest.toLowerCase();
        String inner = rest.endsWith("]") && rest.indexOf('[') > 0 ? rest.substring(rest.indexOf('[') + 1, rest.length() - 1) : null;
        if (l.equals("id")) {
            return o.mId;
        } else if (l.equals("type")) {
            return o.mType;
        } else if (l.equals("physicalid")) {
            return o.mPhysId;
        } else if (l.equals("interface")) {
            return String.join("|", o.mIfaces);
        } else if (l.startsWith("interface[") && inner != null) {
            return o.mIfaces.contains(inner) ? "true" : "false";
        } else if (l.startsWith("attribute[") && inner != null) {
            String key = s.key(o, inner);
            label[0] = key == null ? null : prefix + "attribute[" + key + "]";
            return key == null ? "" : s.value(o, key);
        }
        throw new Exception("Unknown selectable '" + sel + "'");
    }

    private String queryPath(List<String> t) throws Exception {
        if (t.size() != 4 || !kw(t, 2, "element")) {
            throw bad(String.join(" ", t));
        }
        String pid = t.get(3);
        List<String> lines = new ArrayList<>();
        for (Store.Path p : mS.mPaths) {
            for (Store.Elem e : p.mElems) {
                if (pid.equals("*") || pid.equals(e.mPhysId)) {
                    lines.add(e.mKind + "," + p.mId + "," + e.mNum + "," + e.mPhysId + "," + e.mType);
                }
            }
        }
        return String.join("\n", lines);
    }

    private String print(List<String> t, String kind) throws Exception {
        boolean rel = kind.equals("rel") || kind.equals("relationship");
        Store.Type type = mS.mTypes.get(t.get(2));
        if ((!rel && !kind.equals("type")) || type == null) {
            throw new Exception((rel ? "Relationship" : "Type") + " '" + t.get(2) + "' does not exist");
        }
        List<String> lines = new ArrayList<>();
        lines.add((rel ? "relationship " : "type ") + type.mName);
        for (Store.Attr a : type.mAttrs) {
            lines.add("    immediateattribute[" + a.mName + "].hidden = " + (a.mHidden ? "TRUE" : "FALSE"));
        }
        return String.join("\n", lines);
    }

    // Runs the statements of a file (split at ";" outside double quotes); joins the non-empty outputs.
    private String run(String file) throws Exception {
        if (file.length() > 1 && (file.startsWith("\"") || file.startsWith("'"))) {
            file = file.substring(1, file.length() - 1);
        }
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8) + ";";
        List<String> out = new ArrayList<>();
        StringBuilder stmt = new StringBuilder();
        boolean quoted = false;
        for (char ch : text.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            }
            if (ch != ';' || quoted) {
                stmt.append(ch);
                continue;
            }
            String s = stmt.toString().trim();
            stmt.setLength(0);
            if (!s.isEmpty()) {
                String r;
                try {
                    r = exec(s);
                } catch (Exception e) {
                    throw new Exception("run " + file + ": error in '" + s + "': " + e.getMessage(), e);
                }
                if (!r.isEmpty()) {
                    out.add(r);
                }
            }
        }
        return String.join("\n", out);
    }

    private String modifyObject(List<String> t, boolean rel) throws Exception {
        String id = arg(t, 2);
        final Store.Obj o = mS.mIndex.get(id);
        if (o == null || o.mRel != rel) {
            throw new Exception((rel ? "Connection" : "Business object") + " '" + id + "' does not exist");
        }
        final String oldType = o.mType;
        final List<String> oldIfaces = new ArrayList<>(o.mIfaces);
        final Map<String, String> oldValues = new LinkedHashMap<>(o.mValues);
        Runnable undo = () -> {
            o.mType = oldType;
            o.mIfaces = oldIfaces;
            o.mValues = oldValues;
        };
        try {
            int i = 3;
            while (i < t.size()) {
                String k = t.get(i);
                if (k.equalsIgnoreCase("type")) {
                    String name = arg(t, i + 1);
                    Store.Type type = mS.mTypes.get(name);
                    if (type == null || type.mRel != rel) {
                        throw new Exception("Type '" + name + "' does not exist");
                    }
                    o.mType = name;
                    Set<String> keep = new HashSet<>();
                    for (Store.Owner w : mS.owners(o)) {
                        keep.add(w.mName);
                    }
                    o.mValues.keySet().removeIf(key -> !keep.contains(key.substring(0, key.indexOf('.'))));
                    i += 2;
                } else if ((k.equalsIgnoreCase("add") || k.equalsIgnoreCase("remove")) && kw(t, i + 1, "interface")) {
                    String x = arg(t, i + 2);
                    boolean add = k.equalsIgnoreCase("add");
                    if (!mS.mIfaces.containsKey(x)) {
                        throw new Exception("Interface '" + x + "' does not exist");
                    }
                    if (add == o.mIfaces.contains(x)) {
                        throw new Exception("Interface '" + x + "' is " + (add ? "already" : "not") + " on '" + id + "'");
                    }
                    if (add) {
                        o.mIfaces.add(x);
                    } else {
                        o.mIfaces.remove(x);
                        o.mValues.keySet().removeIf(key -> key.startsWith(x + "."));
                    }
                    i += 3;
                } else {
                    String key = mS.key(o, k);
                    if (key == null) {
                        throw new Exception("Attribute '" + k + "' is not on '" + id + "'");
                    }
                    o.mValues.put(key, arg(t, i + 1));
                    i += 2;
                }
            }
        } catch (Exception e) {
            undo.run();
            throw e;
        }
        changed(undo);
        return "";
    }

    private String modifyPath(List<String> t) throws Exception {
        String id = arg(t, 2);
        Store.Path path = null;
        for (Store.Path p : mS.mPaths) {
            if (p.mId.equals(id)) {
                path = p;
            }
        }
        if (path == null) {
            throw new Exception("Path '" + id + "' does not exist");
        }
        List<Store.Elem> elems = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (int i = 3; i < t.size(); i += 4) {
            if (!kw(t, i, "element") || !kw(t, i + 2, "type")) {
                throw bad(String.join(" ", t));
            }
            int num = Integer.parseInt(arg(t, i + 1));
            Store.Elem elem = null;
            for (Store.Elem e : path.mElems) {
                if (e.mNum == num) {
                    elem = e;
                }
            }
            String type = arg(t, i + 3);
            if (elem == null) {
                throw new Exception("Path '" + id + "' has no element " + num);
            }
            if (!mS.mTypes.containsKey(type)) {
                throw new Exception("Type '" + type + "' does not exist");
            }
            elems.add(elem);
            types.add(type);
        }
        for (int i = 0; i < elems.size(); i++) {
            final Store.Elem e = elems.get(i);
            final String old = e.mType;
            e.mType = types.get(i);
            changed(() -> e.mType = old);
        }
        return "";
    }

    // Schema change: at once, never undone, saved at once.
    private String addInterface(List<String> t) throws Exception {
        String name = arg(t, 2);
        if (mS.mIfaces.containsKey(name) || mS.mTypes.containsKey(name)) {
            throw new Exception("'" + name + "' already exists");
        }
        Store.Iface x = new Store.Iface();
        x.mName = name;
        int i = 3;
        while (i < t.size()) {
            if (kw(t, i, "attribute")) {
                String kind = arg(t, i + 2).toLowerCase();
                if (!KINDS.contains(kind)) {
                    throw new Exception("Unknown attribute kind '" + kind + "'");
                }
                x.mAttrs.add(new Store.Attr(arg(t, i + 1), kind, "", new ArrayList<String>(), false));
                i += 3;
            } else if (kw(t, i, "type")) {
                for (String s : String.join(",", t.subList(i + 1, t.size())).split(",")) {
                    if (!s.trim().isEmpty()) {
                        x.mFor.add(s.trim());
                    }
                }
                i = t.size();
            } else {
                throw bad(String.join(" ", t));
            }
        }
        mS.mIfaces.put(name, x);
        mS.save();
        return "";
    }

    // A data change: logged in the open transaction, or saved at the end of this command.
    private void changed(Runnable undo) {
        if (mCtx.mActive) {
            mCtx.mUndo.add(undo);
        } else {
            mDirty = true;
        }
    }

    // Words, '...' and "..." (quotes removed).
    private static List<String> tokens(String s) {
        List<String> r = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                return r;
            }
            char c = s.charAt(i);
            int j;
            if (c == '\'' || c == '"') {
                j = s.indexOf(c, i + 1);
                j = j < 0 ? n : j;
                r.add(s.substring(i + 1, j));
                i = j + 1;
            } else {
                j = i;
                while (j < n && !Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                r.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private static boolean kw(List<String> t, int i, String word) {
        return i < t.size() && t.get(i).equalsIgnoreCase(word);
    }

    private static String arg(List<String> t, int i) throws Exception {
        if (i >= t.size()) {
            throw new Exception("Missing argument in '" + String.join(" ", t) + "'");
        }
        return t.get(i);
    }

    private static Exception bad(String cmd) {
        return new Exception("Unknown or bad command: " + cmd);
    }

    // Where expression evaluated on one object: or-terms of and-factors, parentheses,
    // <lhs> ==|!= <rhs>, rhs a "quoted" string or a bare word; string comparison.
    private static final class Where {
        private final Store mS;
        private final String mE;
        private final Store.Obj mO;
        private int mP;

        Where(Store s, String e, Store.Obj o) {
            mS = s;
            mE = e;
            mO = o;
        }

        boolean eval() throws Exception {
            boolean v = or();
            skip();
            if (mP < mE.length()) {
                throw error();
            }
            return v;
        }

        private boolean or() throws Exception {
            boolean v = and();
            while (word("or")) {
                v |= and();
            }
            return v;
        }

        private boolean and() throws Exception {
            boolean v = factor();
            while (word("and")) {
                v &= factor();
            }
            return v;
        }

        private boolean factor() throws Exception {
            skip();
            if (mP < mE.length() && mE.charAt(mP) == '(') {
                mP++;
                boolean v = or();
                skip();
                if (mP >= mE.length() || mE.charAt(mP) != ')') {
                    throw error();
                }
                mP++;
                return v;
            }
            int start = mP;
            while (mP < mE.length() && " =!()".indexOf(mE.charAt(mP)) < 0) {
                mP++;
            }
            String lhs = mE.substring(start, mP);
            skip();
            boolean neq = mE.startsWith("!=", mP);
            // Only == and != are read here; where clauses on the server also take other operators
            // such as < and >, which give a bad-expression error in this stub.
            if (!neq && !mE.startsWith("==", mP)) {
                throw error();
            }
            mP += 2;
            skip();
            String rhs;
            if (mP < mE.length() && mE.charAt(mP) == '"') {
                int end = mE.indexOf('"', mP + 1);
                if (end < 0) {
                    throw error();
                }
                rhs = mE.substring(mP + 1, end);
                mP = end + 1;
            } else {
                start = mP;
                while (mP < mE.length() && mE.charAt(mP) != ' ' && mE.charAt(mP) != ')') {
                    mP++;
                }
                rhs = mE.substring(start, mP);
            }
            String v = get(mS, mO, lhs, new String[1]);
            boolean eq = lhs.toLowerCase().startsWith("interface[") ? v.equalsIgnoreCase(rhs) : v.equals(rhs);
            return eq != neq;
        }

        private boolean word(String w) {
            skip();
            int end = mP + w.length();
            if (mE.regionMatches(true, mP, w, 0, w.length()) && (end == mE.length() || " (".indexOf(mE.charAt(end)) >= 0)) {
                mP = end;
                return true;
            }
            return false;
        }

        private void skip() {
            while (mP < mE.length() && Character.isWhitespace(mE.charAt(mP))) {
                mP++;
            }
        }

        private Exception error() {
            return new Exception("Bad where expression at " + mP + ": " + mE);
        }
    }
}
