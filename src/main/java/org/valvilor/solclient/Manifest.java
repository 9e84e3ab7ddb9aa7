/*
 * Holds the map receive permission name as a constant.
 */
package org.valvilor.solclient;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.newmapview.permission.MAPS_RECEIVE";
    }
}
