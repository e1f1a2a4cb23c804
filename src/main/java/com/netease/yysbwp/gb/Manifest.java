/*
 * Holds the app's custom push permission name as a string constant, nested under a permission
 * class.
 */
package com.netease.yysbwp.gb;

public final class Manifest {
    public static final class permission {
        public static final String ngpush = "com.netease.yysbwp.gb.permission.ngpush";
    }
}
