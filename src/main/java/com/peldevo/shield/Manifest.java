/*
 * Nested class of permission name strings, each prefixed with the app's package name.
 */
package com.peldevo.shield;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.peldevo.shield.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.peldevo.shield.permission.MAPS_RECEIVE";
    }
}
