/*
 * Renders each company in a list as a numbered two-line row showing its display name and its NIP.
 * The row data comes from owner.companies at the cell's index, not from the list value. A new
 * panel is built on every call, and its colours depend on selection and on whether the index is
 * even or odd.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import app.invoices.KsefConfig;
import app.log.FontSupport;
import app.log.ThemeHolder;
import main.I18n;

class FirmCellRenderer extends DefaultListCellRenderer
{
	final CompaniesConfigPanel owner;

    FirmCellRenderer(CompaniesConfigPanel owner)
    {
		super();
		this.owner = owner;
	}
    public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                                                   boolean sel, boolean foc)
    {
        // An index past the end of owner.companies yields null, so the row shows the new-company
        // label and a dash.
        KsefConfig firm = index < owner.companies.size() ? owner.companies.get(index) : null;
        // An empty display name is treated like a missing one.
        String name = firm != null && firm.displayName != null && !firm.displayName.isEmpty()
            ? firm.displayName : I18n.get("ksef.company.new");
        String nip = firm != null && firm.nip != null && !firm.nip.isEmpty()
            ? firm.nip : "—";

        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setBorder(new EmptyBorder(6, 10, 6, 10));

        // Numer porządkowy
        JLabel num = new JLabel((index + 1) + ".");
        num.setFont(FontSupport.uiBoldFont(11f));
        num.setForeground(sel ? ThemeHolder.getActiveTheme().dividerColor() : CompaniesConfigPanel.HINT_COLOR);
        // Width 20 reserves room for the one-based number; BorderLayout stretches the height, so
        // the 0 has no effect.
        num.setPreferredSize(new Dimension(20, 0));
        panel.add(num, BorderLayout.WEST);

        // Nazwa + NIP (dwa wiersze)
        JPanel info = new JPanel(new GridLayout(2, 1, 0, 1));
        // Transparent so the row background set below shows behind both lines.
        info.setOpaque(false);

        JLabel nameLabel = new JLabel(name);
        nameLabel.setFont(new Font("Segoe UI", sel ? Font.BOLD : Font.PLAIN, 12));

        JLabel nipLabel = new JLabel("NIP: " + nip);
        nipLabel.setFont(FontSupport.uiFont(10f));

        info.add(nameLabel);
        info.add(nipLabel);
        panel.add(info, BorderLayout.CENTER);

        // Kolory w zależności od zaznaczenia
        if (sel)
        {
            panel.setBackground(CompaniesConfigPanel.PRIMARY);
            nameLabel.setForeground(Color.WHITE);
            nipLabel.setForeground(ThemeHolder.getActiveTheme().dividerColor());
        }
        else
        {
            // Unselected rows alternate: even indexes (the first row is 0) are white and odd ones
            // are SECONDARY.
            panel.setBackground(index % 2 == 0 ? java.awt.Color.WHITE : CompaniesConfigPanel.SECONDARY);
            nameLabel.setForeground(CompaniesConfigPanel.SAVE_TEXT);
            nipLabel.setForeground(CompaniesConfigPanel.LABEL_COLOR);
        }
        return panel;
    }
}
