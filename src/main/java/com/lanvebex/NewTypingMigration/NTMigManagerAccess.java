/*
 * Creates an NTMigManager by reflection through its no-argument constructor; on any failure it
 * prints the stack trace and returns null.
 */
package com.lanvebex.NewTypingMigration;

public class NTMigManagerAccess {

    public static NTMigManager getNTMigManager() {
        NTMigManager result = null;
        try {
            Class classToLoad = Class.forName("com.lanvebex.NewTypingMigration.NTMigManager");
            result = (NTMigManager) classToLoad.newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
