/*
 * Stand-in for the Simple Facebook sign-in library: permissions the app asks for at sign-in.
 */
package com.sromku.simple.fb;

/**
 * Only two of the Simple Facebook library's many permissions are defined here.
 */
public enum Permission {
    USER_PHOTOS,
    EMAIL;

    public enum Type {
        READ, PUBLISH
    }
}
