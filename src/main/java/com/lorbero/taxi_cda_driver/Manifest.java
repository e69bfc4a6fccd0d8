/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.lorbero.taxi_cda_driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorbero.taxi_cda_driver.permission.C2D_MESSAGE";
    }
}
