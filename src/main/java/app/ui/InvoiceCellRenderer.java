package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceTableModel;
import app.log.Theme;
import app.log.ThemeHolder;
import main.AppConfig;

/**
 * Renders the payment column as a badge whose fill warns about near or past due dates for invoices
 * still at status index 0.
 */
public class InvoiceCellRenderer implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                                boolean isSelected, boolean hasFocus, int row, int column) {

		JPanel cell = new JPanel(new BorderLayout());
		cell.setBorder(new EmptyBorder(2, 8, 2, 8));

		InvoiceQuery inv = null;
		javax.swing.table.TableModel model = table.getModel();
		if (model instanceof InvoiceTableModel) {
			// The row index is converted for the model lookup, and getValueAt below converts it
			// the same way.
			int modelRow = table.convertRowIndexToModel(row);
			inv = ((InvoiceTableModel) model).getInvoiceAt(modelRow);
		}

		boolean highlighted = inv != null && inv.highlighted;
		boolean selected    = (table.getModel() instanceof InvoiceTableModel)
			&& Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0));

		Color bg;
		// Precedence is checked rows first, then highlight, then alternating stripe.
		if (selected) bg = table.getSelectionBackground();
		else if (highlighted) bg = ThemeHolder.getActiveTheme().warningBackground();
		else bg = row % 2 == 0 ? AppConfig.backgroundSecondary : AppConfig.backgroundTertiary;
		cell.setBackground(bg);

		String text = value != null ? value.toString().trim() : "";
		// Empty cells and the dash placeholder get only the background, with no badge.
		if (text.isEmpty() || "—".equals(text)) {
			return cell;
		}

		// Kolor tła płatności
		Color payBg = dueDateColor(inv);

		// Tekst z zaokrąglonym tłem jeśli mamy kolor, w przeciwnym razie obrys
		Color payFg = ThemeHolder.getActiveTheme().inputText();
		StatusBadge pill = new StatusBadge(text, payFg, payBg);
		cell.add(pill, BorderLayout.CENTER);
		return cell;
	}

	/**
	 * Returns null, meaning outline-only badge, unless status index is 0 and dueDate starts with
	 * an ISO date. Example: due in 2 days gives sand, in 5 gives cream, yesterday gives peach, 8
	 * or more gives null.
	 */
	private static Color dueDateColor(InvoiceQuery inv) {
		if (inv == null) return null;
		if (inv.statusIndex != 0) return null;
		if (inv.dueDate == null || inv.dueDate.isEmpty()) return null;
		try {
			String ds = inv.dueDate.trim();
			// Only the first 10 characters are parsed, so a value like 2024-05-01T10:00 still
			// works.
			if (ds.length() < 10) return null;
			LocalDate due = LocalDate.parse(ds.substring(0, 10));
			LocalDate today = LocalDate.now();
			long days = ChronoUnit.DAYS.between(today, due);
			Theme theme = ThemeHolder.getActiveTheme();
			if (days < 0) return theme.peach();
			if (days <= 3) return theme.sand();
			if (days <= 7) return theme.cream();
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

}
