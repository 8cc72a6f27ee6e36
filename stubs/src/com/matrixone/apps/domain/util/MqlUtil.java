// Stand-in for the PLM server (a host program that is not available here): runs one command on
// the context's store (see matrix.db.Mql for the accepted forms).
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Mql;

public class MqlUtil {
    public static String mqlCommand(Context ctx, boolean withParams, String command, boolean superUser) throws Exception {
        return mqlCommand(ctx, withParams, command, superUser, null);
    }

    // $1..$n are replaced by params[0..n-1] (highest first, so $1 does not eat $10); superUser is ignored.
    public static String mqlCommand(Context ctx, boolean withParams, String command, boolean superUser, String[] params) throws Exception {
        String cmd = command;
        if (params != null) {
            for (int i = params.length; i >= 1; i--) {
                cmd = cmd.replace("$" + i, params[i - 1]);
            }
        }
        return Mql.command(ctx, cmd);
    }
}
