/*
 * Backs a Swing invoice table of 21 columns over a list of InvoiceQuery rows, with checkbox
 * selection, dictionary-backed editable columns, and search, direction and sort state. Rows arrive
 * through setInvoices. getValueAt maps each column index to a row field, a formatted amount or a
 * dictionary lookup, while setValueAt turns edited display strings back into indices and reports
 * each change to the RowChangeListener. The model stores filter and sort state but never reorders
 * or filters rows itself: each state change calls refresh, which runs the injected refresh action
 * or else only fires a data-changed event. Until setDictionaries and setCategories supply
 * dictionaries, the lookup columns show empty text.
 */
package app.invoices;

import app.log.JsonSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

// ============================================================================
//  InvoiceTableModel — 21 kolumn, zaznaczanie wierszy, filtr i stan sortowania
// ============================================================================
public class InvoiceTableModel extends AbstractTableModel {

    /**
     * Supplies status and assignee names by index; while null, the settlement and assignee columns
     * read as empty and setValueAt ignores every edit except the checkbox.
     */
    public WorkflowStatuses settlements;
    public Categories categories;
    public RowChangeListener updateListener;

    /**
     * Sets the status dictionary and the change listener together; passing a null listener stops
     * change notifications.
     */
    public void setDictionaries(WorkflowStatuses s, RowChangeListener l) {
        this.settlements    = s;
        this.updateListener = l;
    }
    public void setCategories(Categories c) {
        this.categories = c;
    }

    /**
     * Translation keys in column order; each position must match the COL_ constant below, and the
     * array length sets getColumnCount.
     */
    private final String[] columnKeys = {
            "ksef.col.check", "ksef.col.firma",
            "ksef.col.ksef_nr", "ksef.col.nr_faktury", "ksef.col.data",
            "ksef.col.wystawca", "ksef.col.wystawca_nip",
            "ksef.col.nabywca", "ksef.col.nabywca_nip",
            "ksef.col.netto", "ksef.col.vat", "ksef.col.brutto",
            "ksef.col.data_platnosci", "ksef.col.rozliczenie",
            "ksef.col.przypisano", "ksef.col.kategoria",
            "ksef.col.notatka", "ksef.col.kierunek",
            "ksef.col.kontrahent", "ksef.col.kontrahent_nip",
            "ksef.col.podglad"
    };

    public static final int COL_CHECK           = 0;
    public static final int COL_FIRM            = 1;
    public static final int COL_KSEF_NUMBER     = 2;
    public static final int COL_INVOICE_NUMBER  = 3;
    public static final int COL_DATE            = 4;
    public static final int COL_SELLER          = 5;
    public static final int COL_SELLER_NIP      = 6;
    public static final int COL_BUYER           = 7;
    public static final int COL_BUYER_NIP       = 8;
    public static final int COL_NET             = 9;
    public static final int COL_VAT             = 10;
    public static final int COL_GROSS           = 11;
    public static final int COL_PAYMENT_DATE    = 12;
    public static final int COL_SETTLEMENT      = 13;
    public static final int COL_ASSIGNED        = 14;
    public static final int COL_CATEGORY        = 15;
    public static final int COL_NOTE            = 16;
    public static final int COL_DIRECTION       = 17;
    public static final int COL_COUNTERPARTY    = 18;
    public static final int COL_COUNTERPARTY_NIP= 19;
    public static final int COL_PREVIEW         = 20;

    /**
     * Selection is keyed by KSeF number, not row index, so it survives setInvoices and re-sorting.
     * Rows with a null number can never be selected.
     */
    private final Set<String> selectedKsefNumbers = new HashSet<>();

    /**
     * Optional hook that re-applies search, direction and sort; when unset, refresh falls back to
     * a plain data-changed event.
     */
    private Runnable refreshAction;

    public void setRefreshAction(Runnable r) { this.refreshAction = r; }

    private void refresh() {
        if (refreshAction != null) refreshAction.run();
        else fireTableDataChanged();
    }

    private List<InvoiceQuery> rows = new ArrayList<>();

    /**
     * Copies the list, so later changes to the caller's list do not reach the table; the selection
     * set is left untouched and still applies to rows with the same KSeF numbers.
     */
    public void setInvoices(List<InvoiceQuery> list) {
        this.rows = new ArrayList<>(list);
        fireTableDataChanged();
    }

    private int sortColumn = -1;
    private boolean sortAscending = true;

    /**
     * Held trimmed and lower-cased; an empty string means no search text.
     */
    private String filterText = "";
    /**
     * Starts at -2, so the first setDirection call with any other index changes state and
     * refreshes.
     */
    private int statusFilter = -2;

    public void setSearchText(String text) {
        // Null and blank input both normalize to an empty string, and "  ABC " becomes "abc"; an
        // unchanged value returns before refresh, so repeated input giving the same text triggers
        // no refresh.
        String normalized = text == null ? "" : text.trim().toLowerCase();
        if (normalized.equals(filterText)) return;
        this.filterText = normalized;
        refresh();
    }

    public String getSearchText() { return filterText; }

    /**
     * Same no-op guard as setSearchText: only a new index triggers refresh.
     */
    public void setDirection(int index) {
        if (index == statusFilter) return;
        this.statusFilter = index;
        refresh();
    }

    public int getDirection() { return statusFilter; }

    /**
     * Empties the rows but keeps the selection set.
     */
    void clearRows() { rows.clear(); fireTableDataChanged(); }
    public InvoiceQuery getInvoiceAt(int i) { return rows.get(i); }
    public List<InvoiceQuery> getSummary() { return new ArrayList<>(rows); }

    /**
     * Sets the default order, newest issue date first, whereas toggleSort always starts a new
     * column ascending.
     */
    public void resetSort() {
        this.sortColumn = COL_DATE;
        this.sortAscending = false;
        refresh();
    }

    /**
     * Cycles a column through ascending, descending and unsorted: from unsorted, clicking column 3
     * gives 3 ascending, a second click gives 3 descending, and a third sets sortColumn to -1. The
     * checkbox column never sorts.
     */
    public void toggleSort(int col) {
        if (col == COL_CHECK) return;
        if (sortColumn == col) {
            if (sortAscending) {
                sortAscending = false;
            } else {
                // sortAscending stays false here; the next toggle on any column sets it back to
                // true.
                sortColumn = -1;
            }
        } else {
            sortColumn = col;
            sortAscending = true;
        }
        refresh();
    }

    /**
     * Picks the party that is not the firm: if firmNip is "123" and issuerNip is "123"
     * (case-insensitive), the recipient name is returned, and the issuer name if recipientNip
     * matches instead. With no match or no firm NIP, roleCode 1 picks the recipient and any other
     * code the issuer.
     */
    public static String getCounterpartyName(InvoiceQuery inv) {
        if (inv == null) return "";
        if (inv.firmNip != null && !inv.firmNip.isEmpty()) {
            if (inv.firmNip.equalsIgnoreCase(JsonSupport.firstNonEmpty(inv.issuerNip, ""))) {
                return JsonSupport.firstNonEmpty(inv.recipientName, "");
            } else if (inv.firmNip.equalsIgnoreCase(JsonSupport.firstNonEmpty(inv.recipientNip, ""))) {
                return JsonSupport.firstNonEmpty(inv.issuerName, "");
            }
        }
        return inv.roleCode == 1 ? JsonSupport.firstNonEmpty(inv.recipientName, "") : JsonSupport.firstNonEmpty(inv.issuerName, "");
    }

    /**
     * Same decision as getCounterpartyName but returns the other party's NIP instead of its name,
     * feeding the counterparty NIP column.
     */
    public static String getOtherPartyName(InvoiceQuery inv) {
        if (inv == null) return "";
        if (inv.firmNip != null && !inv.firmNip.isEmpty()) {
            if (inv.firmNip.equalsIgnoreCase(JsonSupport.firstNonEmpty(inv.issuerNip, ""))) {
                return JsonSupport.firstNonEmpty(inv.recipientNip, "");
            } else if (inv.firmNip.equalsIgnoreCase(JsonSupport.firstNonEmpty(inv.recipientNip, ""))) {
                return JsonSupport.firstNonEmpty(inv.issuerNip, "");
            }
        }
        return inv.roleCode == 1 ? JsonSupport.firstNonEmpty(inv.recipientNip, "") : JsonSupport.firstNonEmpty(inv.issuerNip, "");
    }

    public int getSortColumn() { return sortColumn; }
    public boolean isSortAscending() { return sortAscending; }

    @Override
    public int getRowCount() { return rows.size(); }

    @Override
    public int getColumnCount() { return columnKeys.length; }

    @Override
    public String getColumnName(int col) {
        // Checkbox and preview columns have blank headers.
        if (col == COL_CHECK || col == COL_PREVIEW) return "";
        return I18n.get(columnKeys[col]);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Boolean lets JTable render the checkbox column as check boxes; the direction column
        // carries the integer roleCode.
        if (col == COL_CHECK)     return Boolean.class;
        if (col == COL_DIRECTION) return Integer.class;
        return Object.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == COL_CHECK || col == COL_SETTLEMENT
                || col == COL_ASSIGNED || col == COL_CATEGORY
                || col == COL_NOTE;
    }

    @Override
    public Object getValueAt(int row, int col) {
        InvoiceQuery r = rows.get(row);
        switch (col) {
            // Read from the selection set, so a check survives reloading as long as the row's KSeF
            // number stays the same.
            case COL_CHECK:           return r.ksefNumber != null && selectedKsefNumbers.contains(r.ksefNumber);
            case COL_FIRM:            return r.firmName;
            case COL_KSEF_NUMBER:     return r.ksefNumber;
            case COL_INVOICE_NUMBER:  return r.invoiceNumber;
            case COL_DATE:            return r.issueDate;
            case COL_SELLER:          return r.issuerName;
            case COL_SELLER_NIP:      return r.issuerNip;
            case COL_BUYER:           return r.recipientName;
            case COL_BUYER_NIP:       return r.recipientNip;
            case COL_NET:             return JsonSupport.formatMoney(r.netAmount);
            case COL_VAT:             return JsonSupport.formatMoney(r.vatAmount);
            case COL_GROSS:           return JsonSupport.formatMoney(r.grossAmount);
            case COL_PAYMENT_DATE:    return JsonSupport.firstNonEmpty(r.dueDate, "");
            // Stored indices become display text through the dictionaries; without a dictionary
            // the cell is empty.
            case COL_SETTLEMENT:      return settlements != null ? settlements.getStatus(r.statusIndex) : "";
            case COL_ASSIGNED:        return settlements != null ? settlements.getAssignee(r.assigneeIndex) : "";
            case COL_CATEGORY:        return categories != null ? categories.getCategory(r.categoryIndex) : "";
            case COL_NOTE:            return r.note != null ? r.note : "";
            case COL_DIRECTION:       return r.roleCode;
            case COL_COUNTERPARTY:    return getCounterpartyName(r);
            case COL_COUNTERPARTY_NIP:return getOtherPartyName(r);
            // The preview column and any other index fall through to an empty string.
            default:                  return "";
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (value == null) return;
        InvoiceQuery r = rows.get(row);

        // The checkbox changes only the selection set and fires a row update; it never reaches the
        // listener.
        if (col == COL_CHECK) {
            if (r.ksefNumber == null) return;
            if (Boolean.TRUE.equals(value)) {
                selectedKsefNumbers.add(r.ksefNumber);
            } else {
                selectedKsefNumbers.remove(r.ksefNumber);
            }
            fireTableRowsUpdated(row, row);
            return;
        }

        // Every edit past this point needs the status dictionary, including category and note
        // edits.
        if (settlements == null) return;
        if (col == COL_SETTLEMENT) {
            String[] statuses = settlements.getStatuses();
            // Edited values arrive as display strings and are mapped back to their position; a
            // value matching no entry leaves the index unchanged, yet the listener is still called
            // with the old values.
            for (int i = 0; i < statuses.length; i++) {
                if (statuses[i].equals(value)) { r.statusIndex = i; break; }
            }
        } else if (col == COL_ASSIGNED) {
            String[] assignees = settlements.getAssignees();
            for (int i = 0; i < assignees.length; i++) {
                if (assignees[i].equals(value)) { r.assigneeIndex = i; break; }
            }
        } else if (col == COL_CATEGORY) {
            if (categories == null) return;
            String[] catNames = categories.getCategories();
            for (int i = 0; i < catNames.length; i++) {
                if (catNames[i].equals(value)) { r.categoryIndex = i; break; }
            }
        } else if (col == COL_NOTE) {
            r.note = value.toString();
        } else {
            // Columns without an edit branch return here without notifying anyone.
            return;
        }

        // Sends the row's full current state rather than only the edited field.
        if (updateListener != null) {
            updateListener.onRowChangedWithNote(r.ksefNumber, r.firmNip,
                    r.statusIndex, r.assigneeIndex, r.categoryIndex, r.note);
        }
        fireTableCellUpdated(row, col);
    }

    /**
     * Keeps row order and skips selected numbers whose rows are no longer loaded.
     */
    public List<InvoiceQuery> getCheckedInvoices() {
        List<InvoiceQuery> selected = new ArrayList<>();
        for (InvoiceQuery r : rows) {
            if (r.ksefNumber != null && selectedKsefNumbers.contains(r.ksefNumber)) {
                selected.add(r);
            }
        }
        return selected;
    }

    /**
     * Counts the set, which may include numbers no longer in rows, so it can exceed
     * getCheckedInvoices().size().
     */
    public int getCheckedCount() { return selectedKsefNumbers.size(); }

    /**
     * Adds to the existing selection instead of replacing it, so numbers selected in earlier row
     * sets stay selected.
     */
    public void checkAll() {
        for (InvoiceQuery r : rows) {
            if (r.ksefNumber != null) selectedKsefNumbers.add(r.ksefNumber);
        }
        fireTableDataChanged();
    }

    /**
     * Also drops numbers whose rows are no longer loaded.
     */
    public void uncheckAll() {
        selectedKsefNumbers.clear();
        fireTableDataChanged();
    }
}
