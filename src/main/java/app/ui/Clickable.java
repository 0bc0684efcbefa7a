/*
 * Callback with no arguments; OverlayPanel passes one to its click listener.
 */
package app.ui;

public interface Clickable
{
    void clicked();
}
