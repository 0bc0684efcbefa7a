/*
 * Button that paints its own rounded background under the standard text and icon. The background
 * is darkened by 15% while pressed and brightened by 10% on rollover. The corner arc comes from
 * the look-and-feel's Button.arc entry when that is an Integer, otherwise it is 8.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.UIManager;

final class RoundedButton extends JButton {
	RoundedButton(String text) { super(text); }
	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color bg = getBackground();
		if (bg == null) bg = Color.GRAY;
		if (getModel().isPressed())
			bg = new Color(Math.max(0, Math.round(bg.getRed() * 0.85f)), Math.max(0, Math.round(bg.getGreen() * 0.85f)), Math.max(0, Math.round(bg.getBlue() * 0.85f)));
		else if (getModel().isRollover())
			bg = new Color(Math.min(255, Math.round(bg.getRed() * 1.10f)), Math.min(255, Math.round(bg.getGreen() * 1.10f)), Math.min(255, Math.round(bg.getBlue() * 1.10f)));
		int arc = 8;
		try { Object o = UIManager.get("Button.arc"); if (o instanceof Integer) arc = (Integer) o; } catch (Exception ignored) {}
		g2.setColor(bg);
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
