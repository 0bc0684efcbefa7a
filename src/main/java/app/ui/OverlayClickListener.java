package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the dimming shield calls the shield's Clickable.
 */
class OverlayClickListener extends MouseAdapter
{
    final OverlayPanel overlay;
    final Clickable listener;

    OverlayClickListener(OverlayPanel overlay, Clickable listener)
    {
        super();
        this.overlay = overlay;
        this.listener = listener;
    }

    public void mouseClicked(MouseEvent e)
    {
        if (listener != null) listener.clicked();
    }
}
