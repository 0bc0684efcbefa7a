/*
 * Receives edited row values; the default six-argument form drops the category index and forwards
 * the rest to onRowChanged.
 */
package app.invoices;

public interface RowChangeListener {
    void onRowChanged(String ksefNumber, String firmNip, int settlementIndex, int assignedIndex, String note);

    default void onRowChangedWithNote(String ksefNumber, String firmNip,
                                      int settlementIndex, int assignedIndex,
                                      int categoryIndex, String note) {
        onRowChanged(ksefNumber, firmNip, settlementIndex, assignedIndex, note);
    }
}
