/*
 * Mutable pair of a validity flag and a text reason.
 */
package app.solsatra;

public final class CheckResult {
    public boolean valid;
    public String  reason;
}
