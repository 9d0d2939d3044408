/*
 * Maps a mode name to OVERWRITE, MERGE or APPEND by exact, case-sensitive match, otherwise returns
 * null.
 */
package net.evrerel.infoworks.utils;

public enum BuildMode {
    OVERWRITE, MERGE, APPEND;

    public static BuildMode getBuildMode(String mode) {
        try {
            return BuildMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
