package app.ui;

import javax.swing.JPanel;

/**
 * Непрозрачность отключена: панель не рисует собственный фон.
 * Привязана к диалогу-владельцу.
 */
class TransparentPanel extends JPanel {

    /** Диалог-владелец. */
    final ConfigDialog dialog;

    /**
     * Создаёт прозрачную панель, привязанную к диалогу.
     *
     * @param d диалог-владелец
     */
    TransparentPanel(ConfigDialog d) {
        super();
        this.dialog = d;
        // Not opaque, so the parent's background shows through.
        setOpaque(false);
    }
}
