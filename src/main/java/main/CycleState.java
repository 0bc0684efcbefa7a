/*
 * Sync cycle states; copyValues returns a fresh array, and parse needs the exact constant name.
 */
package main;

public enum CycleState {
    OPEN,
    RUNNING,
    DONE;

    public static CycleState[] copyValues() {
        return values().clone();
    }

    public static CycleState parse(String s) {
        return Enum.valueOf(CycleState.class, s);
    }
}
