/*
 * Constants holding the app's two custom permission names, one for reading and one for writing
 * upgrade data.
 */
package com.zalnetec.metro;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String READ_APP_UPGRADE="com.zalnetec.metro.permission.READ_APP_UPGRADE";

        public static final String WRITE_APP_UPGRADE="com.zalnetec.metro.permission.WRITE_APP_UPGRADE";
    }
}
