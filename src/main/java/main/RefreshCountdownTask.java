/*
 * Runs once per timer period to count down to the next refresh and animate a three-step dot
 * suffix. It mutates the monitor's counters on the timer thread. Only the computed label and
 * tooltip are applied on the EDT.
 */
package main;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

// Odliczanie do następnego odświeżenia w pasku narzędzi.
class RefreshCountdownTask extends TimerTask
{
    final KsefMonitor monitor;

    RefreshCountdownTask(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void run()
    {
        // Clamps at 0, so extra ticks keep the display at 0:00.
        monitor.cooldownSeconds--;
        if (monitor.cooldownSeconds < 0) monitor.cooldownSeconds = 0;

        // Animate dots: increment counter and wrap around
        monitor.cooldownElapsed = (monitor.cooldownElapsed + 1) % 3;

        // Update display on EDT - show time remaining + animated dots
        String currentDot = KsefMonitor.loadingDots[monitor.cooldownElapsed];
        // Formats minutes and zero-padded seconds, e.g. 125 gives "2:05" plus the current dot
        // string.
        String label = monitor.cooldownSeconds > 0 ? String.format("%d:%02d %s", monitor.cooldownSeconds / 60,
            monitor.cooldownSeconds % 60, currentDot) : "0:00 " + currentDot;
        String tooltip = monitor.cooldownSeconds > 0
            ? I18n.format("ksef.session.next_refresh", String.format("%d:%02d", monitor.cooldownSeconds / 60, monitor.cooldownSeconds % 60))
            : I18n.get("ksef.session.next_refresh.now");
        // Builds the strings before invokeLater so the EDT uses the values from this tick.
        SwingUtilities.invokeLater(() ->
        {
            monitor.fetchIndicator.setText(label);
            monitor.fetchIndicator.setToolTipText(tooltip);
        });
    }
}
