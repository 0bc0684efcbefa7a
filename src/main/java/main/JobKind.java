/*
 * Sync job kinds; copyValues returns a fresh array, and parse needs the exact name.
 */
package main;

public enum JobKind {
    BACKFILL,
    LIVE;

    public static JobKind[] copyValues() {
        return values().clone();
    }

    public static JobKind parse(String s) {
        return Enum.valueOf(JobKind.class, s);
    }
}
