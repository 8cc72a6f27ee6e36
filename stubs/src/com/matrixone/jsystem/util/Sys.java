// Stand-in for the PLM server (a host program that is not available here): environment access.
package com.matrixone.jsystem.util;

public class Sys {
    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
