/*
 * Renders a direction code as a centred 13-pixel icon on a new panel for each cell, with the icon
 * coloured from a fixed palette and a localised tooltip for known codes. The row background
 * follows the same rule as the other invoice renderers: the selection background when column 0 of
 * the InvoiceTableModel is Boolean.TRUE for the model row, and otherwise alternating shades.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import app.invoices.InvoiceTableModel;
import app.log.IconFactory;
import main.AppConfig;
import main.I18n;

/**
 * Komórka kierunku faktury: wyśrodkowana ikona w kolorze zależnym od kierunku,
 * z podpowiedzią opisującą kierunek.
 */
public class DirectionCellRenderer implements javax.swing.table.TableCellRenderer {

    /** Palety kolorów [R, G, B tła etykiety, R, G, B ikony]. */
    private static final int[][] COLOR_PALETTE = {
        /* 0 brak kierunku */ {220, 220, 220, 90,  90,  90},  // szary
        /* 1 odebrane      */ {255, 248, 200, 160, 110, 0},   // żółty
        /* 2 wystawione    */ {205, 245, 215, 0,   120, 45},  // zielony
        /* 3 podmiot trzeci */ {255, 235, 195, 140, 70,  0},  // pomarańczowy
        /* 4 upoważniony   */ {235, 215, 255, 90, 30, 160}    // fioletowy
    };

    @Override
    public java.awt.Component getTableCellRendererComponent(
            javax.swing.JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        JPanel c = new JPanel(new BorderLayout());
        c.setBorder(new javax.swing.border.EmptyBorder(2, 4, 2, 4));

        // Zaznaczenie wynika z kolumny "wybrana" modelu faktur
        boolean selected = table.getModel() instanceof InvoiceTableModel
                && Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0));
        c.setBackground(selected ? table.getSelectionBackground()
                : (row % 2 == 0 ? AppConfig.backgroundSecondary : AppConfig.backgroundTertiary));

        // Any value that is not an Integer, including null, becomes -1 and falls to the default
        // branch.
        int dir = (value instanceof Integer) ? (Integer) value : -1;
        ImageIcon dirIcon;
        String text;
        int paletteIdx;

        // Direction codes are shifted by one against the palette, whose row 0 is kept for an
        // unknown direction, so code 0 uses row 1 and code 3 uses row 4. For example, value 2
        // picks palette row 3, the eye icon and the third-party tooltip key.
        switch (dir) {
            case 0:
                paletteIdx = 1;
                dirIcon = IconFactory.arrowDown(13, paletteColor(paletteIdx, true));
                text = "ksef.filter.direction.received";
                break;
            case 1:
                paletteIdx = 2;
                dirIcon = IconFactory.arrowUp(13, paletteColor(paletteIdx, true));
                text = "ksef.filter.direction.issued";
                break;
            case 2:
                paletteIdx = 3;
                dirIcon = IconFactory.eye(13, paletteColor(paletteIdx, true));
                text = "ksef.filter.direction.third";
                break;
            case 3:
                paletteIdx = 4;
                dirIcon = IconFactory.eyeOff2(13, paletteColor(paletteIdx, true));
                text = "ksef.filter.direction.authorized";
                break;
            default:
                paletteIdx = 0;
                dirIcon = IconFactory.noDirection(13, paletteColor(paletteIdx, true));
                // There is no tooltip key, so unknown codes show only the grey icon.
                text = null;
                break;
        }

        // IconLabel is not opaque, so the panel's row background shows around the icon.
        IconLabel dirLbl = new IconLabel(dirIcon, paletteColor(paletteIdx, false));
        if (text != null) dirLbl.setToolTipText(I18n.get(text));
        c.add(dirLbl, BorderLayout.CENTER);
        return c;
    }

    /**
     * Takes the icon colour from entries 3 to 5 of the palette row and the label colour from
     * entries 0 to 2; idx must be 0 to 4, or the array access throws.
     */
    private static java.awt.Color paletteColor(int idx, boolean icon) {
        int[] p = COLOR_PALETTE[idx];
        return icon ? new java.awt.Color(p[3], p[4], p[5])
                    : new java.awt.Color(p[0], p[1], p[2]);
    }
}
