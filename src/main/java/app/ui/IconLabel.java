package app.ui;

/** Etykieta z samą ikoną, wyśrodkowana, z marginesem 2 px w pionie i 4 px w poziomie. */
class IconLabel extends javax.swing.JLabel {
    IconLabel(javax.swing.Icon icon, java.awt.Color bg) {
        super(icon);
        setOpaque(false);
        setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        setBorder(new javax.swing.border.EmptyBorder(2, 4, 2, 4));
    }
}
