package app.ui;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes the program's message boxes (JOptionPane) while a test drives a dialog, and keeps their
 * texts. Runs on a daemon thread; the box is closed on the event thread.
 */
public final class OptionPanes {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean stop;
    /** The button a question box is answered with. */
    volatile int answer = JOptionPane.YES_OPTION;

    public OptionPanes() {
        Thread t = new Thread(() -> {
            while (!stop) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    JDialog d = (JDialog) w;
                    if (!(d.getContentPane().getComponentCount() > 0
                            && d.getContentPane().getComponent(0) instanceof JOptionPane)) continue;
                    JOptionPane op = (JOptionPane) d.getContentPane().getComponent(0);
                    messages.add(String.valueOf(op.getMessage()));
                    SwingUtilities.invokeLater(() -> { op.setValue(answer); d.dispose(); });
                    try { Thread.sleep(200); } catch (InterruptedException e) { return; }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }, "option-pane-closer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() { stop = true; }

    /** All components of the given type under a container, in layout order. */
    static <T> List<T> all(java.awt.Container c, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof java.awt.Container) out.addAll(all((java.awt.Container) child, type));
        }
        return out;
    }

    /** The last button with this text (a dialog's own buttons come after its content). */
    static javax.swing.JButton button(java.awt.Container c, String text) {
        javax.swing.JButton found = null;
        for (javax.swing.JButton b : all(c, javax.swing.JButton.class)) {
            if (text.equals(b.getText())) found = b;
        }
        if (found == null) throw new AssertionError("no button " + text);
        return found;
    }
}
