/*
 * Motion listener that keeps a reference to its OverlayPanel and inherits do-nothing handlers from
 * MouseMotionAdapter.
 */
package app.ui;

import java.awt.event.MouseMotionAdapter;

class OverlayMouseMotionListener extends MouseMotionAdapter
{
	final OverlayPanel overlay;

    OverlayMouseMotionListener(OverlayPanel overlay)
    {
		super();
		this.overlay = overlay;
	}
}
