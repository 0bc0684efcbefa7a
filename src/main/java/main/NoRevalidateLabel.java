/*
 * Label whose revalidate() is a no-op, so changing its text or icon does not by itself request a
 * new layout, and its laid-out size stays as it was.
 */
package main;

import javax.swing.JLabel;

// ── Label that ignores revalidate() calls ─────────────────────────────────

class NoRevalidateLabel extends JLabel {
    final KsefMonitor monitor;

    NoRevalidateLabel(KsefMonitor monitor, String text) { super(text); this.monitor = monitor; }
    @Override public void revalidate() {}
}
