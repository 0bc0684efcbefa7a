/*
 * Draws one company entry in the FilterPanel sidebar. FilterPanel.rebuildCompanies creates a new
 * row on every rebuild, passing in the selection state, the "new" flag and the counter, so a row
 * never changes these after it is built. Only the hover flag changes: CompanyRowListener sets it
 * and repaints the row. paintComponent fills the background from the selected and hovered states
 * before the child labels are painted.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import app.invoices.KsefConfig;

final class CompanyRow extends JPanel {
    final KsefConfig company;
    private final boolean selected;
    private final boolean isNew;
    private final int count;
    /**
     * Package-visible so that CompanyRowListener can toggle it; paintComponent reads it on each
     * repaint.
     */
    boolean hovered = false;
    final FilterPanel owner;

    CompanyRow(FilterPanel owner, KsefConfig company, boolean selected, boolean isNew, int count) {
        this.owner = owner;
        this.company = company;
        this.selected = selected;
        this.isNew = isNew;
        this.count = count;
        setLayout(new BorderLayout(6, 0));
        // Non-opaque, so super.paintComponent does not paint over the custom fill, and the dark
        // sidebar shows through when the row is neither selected nor hovered.
        setOpaque(false);
        setBorder(new EmptyBorder(9, 10, 9, 13));
        setAlignmentX(LEFT_ALIGNMENT);
        // The 36px cap keeps the Y_AXIS BoxLayout from stretching rows vertically, while the
        // unlimited width lets each row fill the column.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Ikona po lewej
        JLabel iconLbl = new JLabel(app.log.IconFactory.grid(14,
            selected ? FilterPanel.ACCENT : FilterPanel.ICON_COLOR));
        add(iconLbl, BorderLayout.WEST);

        // Nazwa firmy (centrum)
        JLabel nameLbl = new JLabel(company.getEffectiveName());
        nameLbl.setFont(FilterPanel.FONT_SANS.deriveFont(Font.BOLD, 11.5f));
        // Unselected names use a translucent light colour for the dark sidebar. A selected row is
        // filled with the light BG_LEFT_PANEL colour, so it needs dark text.
        nameLbl.setForeground(selected ? FilterPanel.TEXT_PRIMARY : FilterPanel.FILTER_DISABLED);
        add(nameLbl, BorderLayout.CENTER);

        // Prawy panel: opcjonalna ikona „nowe faktury” + licznik
        JPanel rightPanel = createBadgePanel();
        // The EAST slot stays empty when there is neither a badge nor an icon to show.
        if (rightPanel != null) add(rightPanel, BorderLayout.EAST);

        addMouseListener(new CompanyRowListener(this, owner));
    }

    /** Panel z ikoną odświeżenia („nowe”) i licznikiem (tylko gdy wiersz niezaznaczony); null gdy brak obu. */
    private JPanel createBadgePanel() {
        JLabel refreshIcon = null;
        JLabel waitingLbl = null;

        if (isNew) {
            refreshIcon = new JLabel(app.log.IconFactory.refresh(13, FilterPanel.ACCENT));
        }
        // The counter is hidden on the selected row: with count 3, an unselected row shows "3" and
        // the selected row shows nothing.
        if (count > 0 && !selected) {
            waitingLbl = new CountBadge(String.valueOf(count));
            waitingLbl.setFont(FilterPanel.FONT_MONO.deriveFont(Font.BOLD, 10f));
            waitingLbl.setForeground(Color.WHITE);
            waitingLbl.setOpaque(false);
            waitingLbl.setHorizontalAlignment(SwingConstants.CENTER);
            waitingLbl.setBorder(new EmptyBorder(2, 6, 2, 6));
        }
        if (refreshIcon == null && waitingLbl == null) return null;

        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        p.setOpaque(false);
        // FlowLayout adds components left to right, so the counter sits to the left of the refresh
        // icon.
        if (waitingLbl != null) p.add(waitingLbl);
        if (refreshIcon != null) p.add(refreshIcon);
        return p;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy, so the antialiasing hint and colour do not carry over into the Graphics
        // that super.paintComponent and the children use.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        if (selected) {
            g2.setColor(FilterPanel.BG_LEFT_PANEL);
            g2.fillRect(0, 0, w, h);
            // 3px amber indicator po prawej
            g2.setColor(FilterPanel.ACCENT);
            // Accent strip along the right edge: for a width of 138 it covers x 135 to 137.
            g2.fillRect(w - 3, 0, 3, h);
        } else if (hovered) {
            g2.setColor(FilterPanel.BTN_HOVER);
            g2.fillRect(0, 0, w, h);
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
