/*
 * Table renderer for the status column. Each call builds a fresh padded panel and colours its
 * background: the selection colour if the row's checkbox is ticked, otherwise alternating stripes.
 * Unless the value is empty or a dash, it adds a BadgeLabel whose fill and text colours come from
 * the palette at the invoice's status index.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceTableModel;
import main.AppConfig;
import main.WorkflowStatuses;

public class StatusCellRenderer implements TableCellRenderer {

	/**
	 * May be null, and then every badge uses the fallback colours.
	 */
	private final WorkflowStatuses palette;

	public StatusCellRenderer(WorkflowStatuses palette) {
		this.palette = palette;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                                boolean isSelected, boolean hasFocus, int row, int column) {

		JPanel cell = new JPanel(new BorderLayout());
		cell.setBorder(new EmptyBorder(2, 8, 2, 8));
		// The selection colour comes from the checkbox in column 0 read at the model row, not from
		// JTable selection.
		cell.setBackground((table.getModel() instanceof InvoiceTableModel)
				&& Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0)) ? table.getSelectionBackground() : (row % 2 == 0 ? AppConfig.backgroundSecondary : AppConfig.backgroundTertiary));

		String text = value != null ? value.toString() : "";
		// Empty or dash values get only the background, with no badge.
		if (text.isEmpty() || "—".equals(text)) return cell;

		// Odczytaj statusIndex z modelu danych (view row -> model row)
		int modelRow = table.convertRowIndexToModel(row);
		// Stays -1 when the model is not an InvoiceTableModel or the row has no invoice, which
		// selects the fallback colours.
		int statusIndex = -1;
		javax.swing.table.TableModel m = table.getModel();
		if (m instanceof InvoiceTableModel) {
			InvoiceQuery row_obj = ((InvoiceTableModel) m).getInvoiceAt(modelRow);
			if (row_obj != null) statusIndex = row_obj.statusIndex;
		}

		Color bg;
		Color fg;
		// A status index past the palette's range is passed through unchanged to the palette
		// lookups.
		if (palette != null && statusIndex >= 0) {
			bg = palette.getStatusColor(statusIndex);
			fg = palette.getStatusTextColor(statusIndex);
		} else {
			bg = AppConfig.backgroundTertiary;
			fg = AppConfig.hoverColor;
		}

		cell.add(new BadgeLabel(text, fg, bg), BorderLayout.CENTER);
		return cell;
	}

}
