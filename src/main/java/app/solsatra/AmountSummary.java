/*
 * Plain mutable holder pairing a label with net, VAT and gross totals.
 */
package app.solsatra;

public class AmountSummary {
    public String label;
    public double netTotal;
    public double vatTotal;
    public double grossTotal;
}
