/*
 * Mutable state of one sync job, plus static helpers that pick its start date. isRunnable combines
 * the status with two time gates. resolveFrom chooses between a live cursor, a stored nextFrom and
 * a last-run string. parseDate turns ISO-like text into a Date.
 */
package main;

import java.util.Date;

public class SyncJob {

    public long jobId;
    public String nip;
    public String subjectType;
    public JobKind kind = JobKind.BACKFILL;
    public JobStatus status = JobStatus.READY;
    public Date nextFrom;
    public Date chunkTo;
    public String operationRef;
    public Date nextPollAt;
    public Date nextEligibleAt;
    public int retryCount = 0;
    public Date lockedUntil;
    public String lastError;
    public int chunkDays = 80;
    public Long cycleId;
    public Date createdAt;
    public Date updatedAt;

    /** Czy job jest gotowy do wykonania (nie blokowany przez pauze). */
    public boolean isRunnable() {
        Date now = new Date();
        // A gate time equal to now already counts as reached, because only a time strictly after
        // now blocks the job.
        boolean basicReady = status == JobStatus.READY
                && (nextEligibleAt == null || !nextEligibleAt.after(now));
        boolean notPaused = (lockedUntil == null) || !lockedUntil.after(now);
        return basicReady && notPaused;
    }

    /**
     * Wyznacza effectiveFrom dla joba wg stałej logiki:
     *   LIVE  → parsuj cursor; null/pusty lub blad → null
     *   BF    → nextFrom jesli nie null; fallback do lastRunAtStr; inaczej null
     */
    public static Date resolveFrom(boolean isLive, String cursor, Date nextFrom, String lastRunAtStr) {
        if (isLive) {
            if (cursor != null && !cursor.isEmpty()) {
                // Live jobs look only at the cursor, and an unparseable cursor yields null rather
                // than an exception.
                try { return parseDate(cursor); } catch (Exception e) { return null; }
            }
            return null;
        }
        // Backfill prefers the stored nextFrom and falls back to parsing the last-run string only
        // when nextFrom is null.
        if (nextFrom != null) return nextFrom;
        if (lastRunAtStr != null && !lastRunAtStr.isEmpty()) {
            try { return parseDate(lastRunAtStr); } catch (Exception e) { return null; }
        }
        return null;
    }

    /** Czy backfill wymaga bootstrapu (backfill bez nextFrom)? */
    public static boolean needsBootstrap(boolean isLive, Date nextFrom) {
        if (isLive) return false;
        return nextFrom == null;
    }

    /** Parsuje ISO datę na Date (tolerant dla milisekund i stref) — bare format jako UTC. */
    static Date parseDate(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            throw new Exception("null/empty date");
        }
        String norm = value.trim();
        String tz = "UTC";
        // The offset must be captured before the strip below removes it. A value ending in +01:00
        // is parsed in zone GMT+01:00, while no offset or a trailing Z means UTC.
        java.util.regex.Matcher off = java.util.regex.Pattern.compile("([+\\-]\\d{2}:\\d{2})$").matcher(norm);
        if (off.find()) tz = "GMT" + off.group(1);
        norm = norm.replaceAll("[+\\-]\\d{2}:\\d{2}$", "");
        norm = norm.replaceAll("Z$", "");
        // This strip runs after the Z removal because the pattern is anchored at the end, so text
        // like ...:30.123Z loses the Z first and then the .123.
        norm = norm.replaceAll("\\.\\d+$", "");

        // At least 19 characters means date and time to the second, and substring ignores anything
        // beyond that.
        if (norm.length() >= 19) {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            fmt.setTimeZone(java.util.TimeZone.getTimeZone(tz));
            return fmt.parse(norm.substring(0, 19));
        }
        // 10 to 18 characters parse as a date only, which gives midnight in the chosen zone.
        if (norm.length() >= 10) {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
            fmt.setTimeZone(java.util.TimeZone.getTimeZone(tz));
            return fmt.parse(norm.substring(0, 10));
        }
        throw new Exception("Nierozpoznany format daty: " + value);
    }

    @Override
    public String toString() {
        return "SyncJob[" + nip + "/" + subjectType + " " + kind + " " + status
                + " nextFrom=" + (nextFrom != null ? nextFrom : "null") + "]";
    }
}
