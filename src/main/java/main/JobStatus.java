/*
 * Steps a sync job moves through; parse throws IllegalArgumentException for unknown names, and
 * copyValues returns a fresh array.
 */
package main;

public enum JobStatus {
    READY,
    EXPORT_STARTED,
    POLLING,
    DOWNLOADING,
    SAVING,
    DONE,
    ERROR;

    public static JobStatus[] copyValues() {
        return values().clone();
    }

    public static JobStatus parse(String s) {
        return Enum.valueOf(JobStatus.class, s);
    }
}
