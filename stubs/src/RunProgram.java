// Stand-in for the PLM server (a host program that is not available here): plays the server's part
// for the migration program object.
//   RunProgram <dbfile> <method> [args...]
// method: mxMain, ntMigrateDBDI, testOrphanSRs or NewTypingMigrationTest (whose args are key=value
// pairs: ntmTypes, ntmDir, ntmStep, ntmFilter, ntmCommit). ntMigrateDBDI runs inside a transaction
// started before the call and committed after it.
import java.util.Arrays;
import java.util.HashMap;

import matrix.db.Context;
import matrix.db.JPO;

public class RunProgram {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: RunProgram <dbfile> <method> [args...]");
            System.exit(2);
        }
        String method = args[1];
        String[] methodArgs = Arrays.copyOfRange(args, 2, args.length);
        if (method.equals("NewTypingMigrationTest")) {
            HashMap<String, String> map = new HashMap<>();
            for (String a : methodArgs) {
                int eq = a.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Expected key=value: " + a);
                }
                map.put(a.substring(0, eq), a.substring(eq + 1));
            }
            methodArgs = JPO.packArgs(map);
        }
        Context ctx = new Context(args[0]);
        ctx.setUser("admin");
        ctx.connect();
        try {
            // by reflection, so that the stand-in compiles without the program
            Class<?> cls = Class.forName("emxNewTypingMigrationProgram_mxJPO");
            Object program = cls.getConstructor(Context.class, String[].class).newInstance(ctx, new String[0]);
            boolean dbdi = method.equals("ntMigrateDBDI");
            if (dbdi) {
                ctx.start(true);
            }
            Object result = cls.getMethod(method, Context.class, String[].class).invoke(program, ctx, methodArgs);
            if (dbdi) {
                ctx.commit();
            }
            System.out.println(method + " returned " + result);
        } finally {
            ctx.shutdown();
        }
    }
}
