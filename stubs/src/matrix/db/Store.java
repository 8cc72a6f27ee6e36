// Stand-in for the PLM server (a host program that is not available here): the store behind the
// contexts (schema, business objects, connections, paths). It is loaded from a plain text file and
// rewritten whole on save; the file format is described at the top of stubs/sample-db.txt.
package matrix.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

public class Store {
    static final List<String> CORE_TYPES = Arrays.asList("PLMCoreReference", "PLMCoreRepReference",
            "PLMCoreInstance", "PLMCoreRepInstance", "PLMConnection", "PLMPort");

    // loaded stores by canonical file path
    private static final Map<String, Store> sOpen = new HashMap<>();

    static class Attr implements IVPLMCoreDictionaryAttribute {
        String mName, mKind, mDefault;
        List<String> mRange;
        boolean mHidden;

        Attr(String name, String kind, String def, List<String> range, boolean hidden) {
            mName = name; mKind = kind; mDefault = def; mRange = range; mHidden = hidden;
        }

        public String getName() { return mName; }
        public String getType() { return mKind; }
        public boolean hasRangeDefined() { return !mRange.isEmpty(); }
        public String getDefaultValue() { return mDefault; }
    }

    // a type or an interface: what owns attributes
    static class Owner {
        String mName, mSuperName;
        Owner mSuper;
        final List<Attr> mAttrs = new ArrayList<>();

        public String getName() { return mName; }

        public List<IVPLMCoreDictionaryAttribute> getAttributes(boolean withInherited) {
            List<IVPLMCoreDictionaryAttribute> r = new ArrayList<>();
            for (Owner w = this; w != null; w = withInherited ? w.mSuper : null) {
                r.addAll(w.mAttrs);
            }
            return r;
        }

        public IVPLMCoreDictionaryAttribute getAttribute(String name) {
            for (Owner w = this; w != null; w = w.mSuper) {
                Attr a = w.own(name);
                if (a != null) {
                    return a;
                }
            }
            return null;
        }

        Attr own(String name) {
            for (Attr a : mAttrs) {
                if (a.mName.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }

    static class Type extends Owner implements IVPLMCoreDictionaryType {
        String mModeler;
        boolean mRel;
        List<String> mAuth, mCusto;

        public String getSuperName() { return mSuperName; }
        public IVPLMCoreDictionaryType getSuperType() { return (Type) mSuper; }

        public String getCoreType() {
            Owner w = this;
            while (!CORE_TYPES.contains(w.mName) && w.mSuper != null) {
                w = w.mSuper;
            }
            return w.mName;
        }

        public boolean isDisciplineAuthorized(String discipline, boolean unused) {
            for (Type t = this; t != null; t = (Type) t.mSuper) {
                if (t.mAuth.contains(discipline)) {
                    return true;
                }
            }
            return false;
        }
    }

    static class Iface extends Owner implements IVPLMCoreDictionaryExtensionType {
        List<String> mFor = new ArrayList<>(); // the types named by "add interface ... type", not enforced

        public IVPLMCoreDictionaryExtensionType getSuperType() { return (Iface) mSuper; }
    }

    static class Modeler implements IVPLMCoreDictionaryModeler {
        String mName;
        boolean mCusto;
        final List<IVPLMCoreDictionaryType> mTypes = new ArrayList<>();

        public String getName() { return mName; }
        public boolean isCustoModeler() { return mCusto; }
        public List<IVPLMCoreDictionaryType> getTypes() { return mTypes; }
    }

    // a business object or a connection (mRel, with mFrom and mTo bus ids)
    static class Obj {
        String mId, mPhysId, mType, mFrom, mTo;
        boolean mRel;
        List<String> mIfaces;
        Map<String, String> mValues = new LinkedHashMap<>(); // "Owner.attr" -> value
    }

    static class Elem {
        int mNum;
        String mKind, mPhysId, mType;
    }

    static class Path {
        String mId;
        final List<Elem> mElems = new ArrayList<>();
    }

    final File mFile; // null: in-memory store, never saved
    int mSaves;
    final List<String> mHeader = new ArrayList<>();
    final List<Modeler> mModelers = new ArrayList<>();
    final Map<String, Type> mTypes = new LinkedHashMap<>();
    final Map<String, Iface> mIfaces = new LinkedHashMap<>();
    final List<Obj> mBus = new ArrayList<>();
    final List<Obj> mConn = new ArrayList<>();
    final Map<String, Obj> mIndex = new HashMap<>(); // by id and by physicalid
    final List<Path> mPaths = new ArrayList<>();

    private Store(File file) {
        mFile = file;
    }

    static Store open(String host) throws Exception {
        if (host == null || host.isEmpty()) {
            return new Store(null);
        }
        File file = new File(host);
        if (!file.isFile()) {
            throw new Exception("Cannot connect: database file '" + host + "' does not exist");
        }
        String key = file.getCanonicalPath();
        synchronized (sOpen) {
            Store s = sOpen.get(key);
            if (s == null) {
                s = new Store(file);
                s.load();
                sOpen.put(key, s);
            }
            return s;
        }
    }

    // The dictionary of the context's store (the host hands it in through VPLMCoreDictionaryFactory).
    public static IVPLMCoreDictionary dictionary(Context ctx) {
        final Store s = ctx.mStore;
        return new IVPLMCoreDictionary() {
            public List<IVPLMCoreDictionaryModeler> getModelers() {
                synchronized (s) {
                    return new ArrayList<IVPLMCoreDictionaryModeler>(s.mModelers);
                }
            }

            public IVPLMCoreDictionaryType getType(Context c, String name) {
                synchronized (s) {
                    return s.mTypes.get(name);
                }
            }

            public IVPLMCoreDictionaryExtensionType getExtensionType(String name) {
                synchronized (s) {
                    return s.mIfaces.get(name);
                }
            }

            public IVPLMCoreDictionaryExtensionType getExtensionType(Context c, String name) {
                return getExtensionType(name);
            }

            public List<String> getCustoDisciplineNames(String typeName) {
                List<String> r = new ArrayList<>();
                synchronized (s) {
                    for (Type t : s.mTypes.values()) {
                        if (typeName == null || t.mName.equals(typeName)) {
                            for (String d : t.mCusto) {
                                if (!r.contains(d)) {
                                    r.add(d);
                                }
                            }
                        }
                    }
                }
                return r;
            }
        };
    }

    // owners of the attributes an object has: its type chain, then each interface with its supers
    List<Owner> owners(Obj o) {
        List<Owner> r = new ArrayList<>();
        for (Owner w = mTypes.get(o.mType); w != null; w = w.mSuper) {
            r.add(w);
        }
        for (String i : o.mIfaces) {
            for (Owner w = mIfaces.get(i); w != null; w = w.mSuper) {
                r.add(w);
            }
        }
        return r;
    }

    // "Owner.attr" for a qualified or unqualified attribute name the object has; null if it has not
    String key(Obj o, String name) {
        int dot = name.indexOf('.');
        for (Owner w : owners(o)) {
            if (dot < 0 && w.own(name) != null) {
                return w.mName + "." + name;
            }
            if (dot >= 0 && w.mName.equals(name.substring(0, dot)) && w.own(name.substring(dot + 1)) != null) {
                return name;
            }
        }
        return null;
    }

    // value of an attribute key (from key()); the default when never set
    String value(Obj o, String key) {
        String v = o.mValues.get(key);
        if (v != null) {
            return v;
        }
        int dot = key.indexOf('.');
        Owner w = mTypes.containsKey(key.substring(0, dot)) ? mTypes.get(key.substring(0, dot)) : mIfaces.get(key.substring(0, dot));
        return w.own(key.substring(dot + 1)).mDefault;
    }

    private void load() throws Exception {
        Owner owner = null;
        Obj obj = null;
        Path path = null;
        boolean header = true;
        for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
            boolean comment = line.trim().isEmpty() || line.startsWith("#");
            if (header && comment) {
                mHeader.add(line);
                continue;
            }
            header = false;
            if (comment) {
                continue;
            }
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = unescape(f[i]);
            }
            switch (f[0]) {
            case "modeler":
                Modeler m = new Modeler();
                m.mName = f[1];
                m.mCusto = f[2].equals("custo");
                mModelers.add(m);
                break;
            case "type":
                Type t = new Type();
                t.mName = f[1];
                t.mSuperName = none(f[2]);
                t.mModeler = f[3];
                t.mRel = f[4].equals("rel");
                t.mAuth = list(f[5]);
                t.mCusto = list(f[6]);
                mTypes.put(t.mName, t);
                for (Modeler md : mModelers) {
                    if (md.mName.equals(t.mModeler)) {
                        md.mTypes.add(t);
                    }
                }
                owner = t;
                break;
            case "interface":
                Iface x = new Iface();
                x.mName = f[1];
                x.mSuperName = none(f[2]);
                x.mFor = list(f[3]);
                mIfaces.put(x.mName, x);
                owner = x;
                break;
            case "attr":
                owner.mAttrs.add(new Attr(f[1], f[2], f[3], list(f[4]), f[5].equals("hidden")));
                break;
            case "bus":
            case "connection":
                obj = new Obj();
                obj.mRel = f[0].equals("connection");
                obj.mId = f[1];
                obj.mPhysId = f[2];
                obj.mType = f[3];
                obj.mIfaces = list(f[4]);
                if (obj.mRel) {
                    obj.mFrom = f[5];
                    obj.mTo = f[6];
                }
                (obj.mRel ? mConn : mBus).add(obj);
                mIndex.put(obj.mId, obj);
                mIndex.put(obj.mPhysId, obj);
                break;
            case "value":
                obj.mValues.put(f[1], f[2]);
                break;
            case "path":
                path = new Path();
                path.mId = f[1];
                mPaths.add(path);
                break;
            case "element":
                Elem e = new Elem();
                e.mNum = Integer.parseInt(f[1]);
                e.mKind = f[2];
                e.mPhysId = f[3];
                e.mType = f[4];
                path.mElems.add(e);
                break;
            default:
                throw new Exception("Bad line in database file '" + mFile + "': " + line);
            }
        }
        for (Type t : mTypes.values()) {
            t.mSuper = mTypes.get(t.mSuperName);
        }
        for (Iface x : mIfaces.values()) {
            x.mSuper = mIfaces.get(x.mSuperName);
        }
    }

    // Rewrites the whole file (nothing for an in-memory store); counts the saves for abort.
    void save() throws Exception {
        mSaves++;
        if (mFile == null) {
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String h : mHeader) {
            b.append(h).append('\n');
        }
        for (Modeler m : mModelers) {
            line(b, "modeler", m.mName, m.mCusto ? "custo" : "standard");
        }
        for (Type t : mTypes.values()) {
            line(b, "type", t.mName, dash(t.mSuperName), t.mModeler, t.mRel ? "rel" : "bus", join(t.mAuth), join(t.mCusto));
            attrs(b, t);
        }
        for (Iface x : mIfaces.values()) {
            line(b, "interface", x.mName, dash(x.mSuperName), join(x.mFor));
            attrs(b, x);
        }
        List<Obj> all = new ArrayList<>(mBus);
        all.addAll(mConn);
        for (Obj o : all) {
            if (o.mRel) {
                line(b, "connection", o.mId, o.mPhysId, o.mType, join(o.mIfaces), o.mFrom, o.mTo);
            } else {
                line(b, "bus", o.mId, o.mPhysId, o.mType, join(o.mIfaces));
            }
            for (Map.Entry<String, String> v : o.mValues.entrySet()) {
                line(b, "value", v.getKey(), v.getValue());
            }
        }
        for (Path p : mPaths) {
            line(b, "path", p.mId);
            for (Elem e : p.mElems) {
                line(b, "element", String.valueOf(e.mNum), e.mKind, e.mPhysId, e.mType);
            }
        }
        Files.write(mFile.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void attrs(StringBuilder b, Owner w) {
        for (Attr a : w.mAttrs) {
            line(b, "attr", a.mName, a.mKind, a.mDefault, join(a.mRange), a.mHidden ? "hidden" : "-");
        }
    }

    private static void line(StringBuilder b, String... fields) {
        for (int i = 0; i < fields.length; i++) {
            b.append(i == 0 ? "" : "\t").append(escape(fields[i]));
        }
        b.append('\n');
    }

    private static String none(String s) {
        return s.equals("-") ? null : s;
    }

    private static String dash(String s) {
        return s == null ? "-" : s;
    }

    private static List<String> list(String s) {
        return s.equals("-") || s.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    private static String join(List<String> l) {
        return l.isEmpty() ? "-" : String.join(",", l);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
