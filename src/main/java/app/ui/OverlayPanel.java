/*
 * Hidden, see-through panel that, once shown, darkens everything beneath it; it hands a Clickable
 * to its click listener.
 */
package app.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.JPanel;

public class OverlayPanel extends JPanel
{
    public OverlayPanel(Clickable listener)
    {
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); //nie zmieniaj kursora
        addMouseListener(new OverlayClickListener(this, listener));
        addMouseMotionListener(new OverlayMouseMotionListener(this));
        setVisible(false); // domyślnie ukryty

    }

    @Override protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Alpha 80 of 255 dims the area underneath. The panel is non-opaque, so what lies below is
        // painted first and stays visible.
        g.setColor(new Color(0, 0, 0, 80)); // przyciemnienie
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
