/*
 * Recolours a menu's popup each time the menu is selected, reading the active theme at that moment
 * so theme switches take effect on the next opening.
 */
package main;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import app.log.Theme;
import app.log.ThemeHolder;

class MenuPopupColorListener implements MenuListener
{
    final JMenu menu;
    final KsefMonitor monitor;

    MenuPopupColorListener(KsefMonitor monitor, JMenu menu)
    {
        this.monitor = monitor;
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e)
    {
        // Set the popup background from the active theme
        Theme t = ThemeHolder.getActiveTheme();
        JPopupMenu popup = menu.getPopupMenu();
        if (popup != null)
        {
            // The popup background uses the theme's cardForeground colour.
            popup.setBackground(t.cardForeground());
            // Makes Swing paint the background colour set above.
            popup.setOpaque(true);
        }
    }

    /**
     * Nothing to undo on closing; the colour is set again on each selection.
     */
    public void menuDeselected(MenuEvent e) {}
    public void menuCanceled(MenuEvent e) {}
}
