/*
 * Holds the name of the app's map-receive permission as a constant.
 */
package com.sollanix.phonetaxi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "com.sollanix.phonetaxi.permission.MAPS_RECEIVE";
    }
}
