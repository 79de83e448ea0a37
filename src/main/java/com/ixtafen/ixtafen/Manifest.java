package com.ixtafen.ixtafen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Generated from the app manifest; change the manifest instead.
     */
    public static final class permission {
        /**
         * Permission required to receive cloud messaging broadcasts
         */
        public static final String C2D_MESSAGE = "com.ixtafen.ixtafen.permission.C2D_MESSAGE";
    }
}
