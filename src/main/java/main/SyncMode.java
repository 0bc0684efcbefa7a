/*
 * Cycle sync modes; copyValues gives a fresh array, and parse needs the exact name.
 */
package main;

public enum SyncMode {
    LIVE,
    BACKFILL;

    public static SyncMode[] copyValues() {
        return values().clone();
    }

    public static SyncMode parse(String s) {
        return Enum.valueOf(SyncMode.class, s);
    }
}
