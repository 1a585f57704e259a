/*
 * Exposes the app's map-receive permission name as a constant for code to reference.
 */
package com.jallerel.streetfood.vancouver;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.jallerel.streetfood.vancouver.permission.MAPS_RECEIVE";
    }
}
