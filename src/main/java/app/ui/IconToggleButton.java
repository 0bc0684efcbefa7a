/*
 * Icon button that shows a hover icon and a rounded coloured background while the mouse is over
 * it. It registers its own IconHoverListener, which flips hovered and swaps between the two icons.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

class IconToggleButton extends JButton
{
	/**
	 * Package-private so IconHoverListener can set it.
	 */
	boolean hovered = false;
    final Color hoverColor;
    final ImageIcon hoverIcon;
    final ImageIcon normalIcon;
    final InvoiceDetailPanel owner;

    IconToggleButton(InvoiceDetailPanel owner, Icon icon, Color hoverColor,
                     ImageIcon hoverIcon, ImageIcon normalIcon)
    {
        super(icon);
		this.owner = owner;
		this.hoverColor = hoverColor;
		this.hoverIcon = hoverIcon;
		this.normalIcon = normalIcon;
		addMouseListener(new IconHoverListener(this));
	}

    @Override protected void paintComponent(Graphics g)
    {
        if (hovered)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(hoverColor);
            // An arc size equal to the height gives fully rounded ends, or a circle when the
            // button is square. It is drawn before super so the icon stays on top.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.dispose();
        }
        super.paintComponent(g);
    }
}
