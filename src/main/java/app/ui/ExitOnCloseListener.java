/*
 * Ends the JVM with exit status 0 as soon as the watched window starts closing.
 */
package app.ui;

class ExitOnCloseListener extends java.awt.event.WindowAdapter {
    ExitOnCloseListener(LoginDialog dlg) { }
    @Override public void windowClosing(java.awt.event.WindowEvent e) { System.exit(0); }
}
