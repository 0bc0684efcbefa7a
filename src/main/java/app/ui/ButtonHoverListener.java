package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import app.log.IconFactory;
import app.log.ThemeHolder;

/**
 * Listener zmiany koloru tekstu i ikony przycisku breadcrumb przy najechaniu myszy.
 * <p>
 * Przy wejsciu zmienia kolor tekstu i ikony strzalki na accent, a przy opuszczeniu
 * przywraca podstawowy kolor tekstu i neutralna ikone strzalki.
 * </p>
 */
final class ButtonHoverListener extends MouseAdapter {

    /**
     * Changes the button's colors directly; the original colors are not saved, and exit restores
     * fixed ones.
     */
    final JButton button;

    ButtonHoverListener(JButton button) {
        this.button = button;
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        // Hover reads the active theme each time, so hover picks up the current accent color.
        this.button.setForeground(ThemeHolder.getActiveTheme().accent());
        this.button.setIcon(IconFactory.caretDown(9, ThemeHolder.getActiveTheme().accent()));
    }

    @Override
    public void mouseExited(MouseEvent event) {
        // Exit restores the colors InvoiceBreadcrumbPanel read at class load, which match
        // createBreadcrumbButton.
        this.button.setForeground(InvoiceBreadcrumbPanel.textColor);
        this.button.setIcon(IconFactory.caretDown(9, InvoiceBreadcrumbPanel.accentColor));
    }
}
