package app.ui;

import app.log.ThemeHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Панель «значение + иконка копирования». По умолчанию — компактный
 * вид «значение [иконка]». При {@link #expand()} переводится в расширенный
 * вид с переносом строк (многострочные значения видны целиком).
 *
 * <p>Значение показывается в {@link JTextField} только для чтения.
 */
public class CopyableLabel extends JPanel {

    /** Поле для значения. */
    private final JTextField textField;

    /** Метка с иконкой копирования. */
    final JLabel copyLabel;

    /** Иконка копирования — перерисовывается через repaint() при смене цвета. */
    final CopyIcon copyIcon;

    /** Цвет иконки в обычном состоянии. Берётся из активной темы. */
    static Color getIdleColor()    { return ThemeHolder.getActiveTheme().idleColor(); }

    /** Цвет иконки в состоянии наведения. Берётся из активной темы. */
    static Color getHoverColor()   { return ThemeHolder.getActiveTheme().hoverColor(); }

    /** Цвет иконки в состоянии «успешно скопировано» (временное). */
    private static Color getCopiedColor()  { return ThemeHolder.getActiveTheme().copiedColor(); }

    // ── Состояние расширения ───────────────────────────────────────────────────

    /** {@code true} после {@link #expand()}. Однонаправленный флаг. */
    private boolean expanded = false;

    /**
     * Многострочный {@link JTextArea} — создаётся только при {@link #expand()}.
     * {@code null} в обычном состоянии.
     */
    private JTextArea expandedArea;

    /** Ограничение ширины из {@link #fitToWidth(int)}; {@code 0} — без ограничения. */
    private int fitMaxWidth = 0;

    /**
     * Создаёт метку с начальным текстом и фоном (под цвет строки).
     *
     * @param text       отображаемое значение; {@code null} трактуется как пустая строка
     * @param background фон панели (должен совпадать с фоном строки)
     */
    public CopyableLabel(String text, Color background) {
        setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        ((FlowLayout) getLayout()).setVgap(0);
        setOpaque(true);
        setBackground(background);

        // Значение — пустая строка, если null.
        textField = new JTextField(text != null ? text : "");
        textField.setEditable(false);
        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setBackground(background);
        textField.setOpaque(true);
        // Caret at 0 keeps the start of long values visible.
        textField.setCaretPosition(0);
        textField.setFocusable(true);
        add(textField);

        copyIcon  = new CopyIcon(getIdleColor());
        copyLabel = new JLabel(copyIcon);
        copyLabel.setOpaque(false);
        copyLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        copyLabel.setToolTipText("Kopiuj");
        copyLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        copyLabel.addMouseListener(new CopyLabelListener(this));
        add(copyLabel);

        // Пересчёт размера откладывается через invokeLater
        SwingUtilities.invokeLater(this::updateSize);
    }

    /**
     * Возвращает внутреннее поле со значением.
     *
     * @return {@link JTextField} для отображения/стилизации значения
     */
    public JTextField getTextField() { return textField; }

    /**
     * Подгоняет {@link JTextField} под заданную ширину: ширина поля = ширина
     * текста, но не больше {@code maxWidth}. Если текст короче — поле короткое,
     * иконка копирования стоит сразу после текста.
     *
     * @param maxWidth максимальная ширина в пикселях
     */
    public void fitToWidth(int maxWidth) {
        if (maxWidth <= 0 || textField == null) return;
        fitMaxWidth = maxWidth;
        FontMetrics fm = textField.getFontMetrics(textField.getFont());
        // Six pixels of padding beyond the text width. For example, text 100 px wide with maxWidth
        // 80 gives a field of 80.
        int textWidth = fm.stringWidth(textField.getText() == null ? "" : textField.getText()) + 6;
        int width = Math.min(textWidth, maxWidth);
        Dimension d = new Dimension(width, fm.getHeight());
        textField.setPreferredSize(d);
        textField.setMaximumSize(d);
        // Полный текст — во всплывающей подсказке.
        textField.setToolTipText(textField.getText());
        revalidate();
    }

    /**
     * Переводит панель в расширенный вид с переносом строк.
     * После вызова также можно менять текст через {@link #setText(String)}.
     * Иконка копирования переносится в правую колонку, к верхнему краю.
     */
    public void expand() {
        // One-way switch. Repeated calls do nothing, and there is no return to compact mode.
        if (expanded) return;
        expanded = true;

        String savedText = textField.getText();
        Font     savedFont = textField.getFont();
        Color    savedFg   = textField.getForeground();
        Color    savedBg   = textField.getBackground();

        // textField is removed from the layout but still kept updated by setText.
        removeAll();
        setLayout(new BorderLayout(4, 0));

        expandedArea = new WrappingTextArea(this, savedText);
        expandedArea.setEditable(false);
        expandedArea.setLineWrap(true);
        expandedArea.setWrapStyleWord(true);
        expandedArea.setOpaque(true);
        expandedArea.setBorder(BorderFactory.createEmptyBorder());
        expandedArea.setFont(savedFont);
        expandedArea.setForeground(savedFg);
        expandedArea.setBackground(savedBg);
        expandedArea.setMargin(new Insets(0, 0, 0, 0));
        expandedArea.setFocusable(true);
        expandedArea.setCaretPosition(0);
        add(expandedArea, BorderLayout.CENTER);

        // Иконка копирования — в правой колонке, у верхнего края
        JPanel iconColumn = new JPanel(new BorderLayout());
        iconColumn.setOpaque(false);
        copyLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        iconColumn.add(copyLabel, BorderLayout.NORTH);
        add(iconColumn, BorderLayout.EAST);

        revalidate();
        repaint();
    }

    /** Клик по значению переводит панель в расширенный вид ({@link #expand()}). */
    public void enableExpandOnClick() {
        textField.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) { expand(); }
        });
    }

    /**
     * Устанавливает текст в сжатом или расширенном виде.
     *
     * @param value новый текст; {@code null} заменяется на пустой строкой
     */
    public void setText(String value) {
        String t = value != null ? value : "";
        textField.setText(t);
        textField.setCaretPosition(0);
        // Расширенный режим
        if (expanded && expandedArea != null) {
            expandedArea.setText(t);
            expandedArea.setCaretPosition(0);
        }
        updateSize();
    }

    /**
     * Устанавливает шрифт значения — во всех режимах.
     *
     * @param font шрифт поля
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The null checks are needed because the JPanel constructor can call setFont and colors
        // before the fields are assigned.
        if (textField != null) {
            textField.setFont(font);
            updateSize();
        }
        if (expandedArea != null) expandedArea.setFont(font);
    }

    /**
     * Размер поля = ширина текста. {@link #fitToWidth(int)} может
     * ограничить его сильнее.
     */
    private void updateSize() {
        if (textField == null) return;
        // В расширенном режиме размерами управляет layout manager
        if (expanded) return;
        FontMetrics fm = textField.getFontMetrics(textField.getFont());
        int textWidth = fm.stringWidth(textField.getText() == null ? "" : textField.getText()) + 6;
        if (fitMaxWidth > 0) textWidth = Math.min(textWidth, fitMaxWidth);
        Dimension d = new Dimension(textWidth, fm.getHeight());
        textField.setPreferredSize(d);
        textField.setMinimumSize(d);
        revalidate();
    }

    /** {@inheritDoc} Делегирует в {@link #textField}. */
    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (textField != null) textField.setForeground(fg);
        if (expandedArea != null) expandedArea.setForeground(fg);
    }

    /** {@inheritDoc} Делегирует в {@link #textField}. */
    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (textField != null) textField.setBackground(bg);
        if (expandedArea != null) expandedArea.setBackground(bg);
    }

    // ── Копирование в буфер обмена ────────────────────────────────────────────

    /**
     * Копирует текст в системный буфер обмена и подсвечивает иконку
     * цветом «скопировано» на время 900 мс.
     */
    final void copyText() {
        // In expanded mode, copies from the visible area. Empty text copies nothing and does not
        // flash the icon.
        String t = expanded && expandedArea != null ? expandedArea.getText() : textField.getText();
        if (t == null || t.isEmpty()) return;
        StringSelection sel = new StringSelection(t);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
        copyIcon.color = getCopiedColor();
        copyLabel.repaint();
        // Each click starts its own one-shot timer, which sets the idle color after 900 ms.
        new Timer(900, evt -> {
            copyIcon.color = getIdleColor();
            copyLabel.repaint();
            ((Timer) evt.getSource()).stop();
        }).start();
    }
}
