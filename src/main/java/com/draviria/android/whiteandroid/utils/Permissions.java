/*
 * Holds two fixed arrays of manifest permission names, storage write and read and coarse and fine
 * location, each meant to be requested together.
 */
package com.draviria.android.whiteandroid.utils;

import android.Manifest;

/**
 * Runtime permission groups the launch screen asks for.
 */
public class Permissions {
    public static final String[] STORAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
}
