package com.tormeria.enlapuertadetucasa;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest's permission declaration; change it there.
         */
        public static final String C2D_MESSAGE = "com.tormeria.enlapuertadetucasa.permission.C2D_MESSAGE";
    }
}
