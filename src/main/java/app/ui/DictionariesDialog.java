/*
 * Modal dialog for editing three dictionaries (statuses, assignees and categories) as plain text,
 * with one text area per tab. Each area is filled once from the current dictionary text when the
 * UI is built. Save passes each area's text to the matching reorder method, which returns an int
 * array. If all three succeed, the saved flag is set, either the mapping callback or the plain
 * runnable is notified, and a confirmation is shown before the dialog closes. If any reorder
 * throws, an error message appears and the dialog stays open.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import app.log.AppLogger;
import app.log.FontSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

public class DictionariesDialog extends JDialog {

	private final WorkflowStatuses statuses;
	private final Categories categories;
	private final Runnable onSavedAction;
	private final DictionariesCallback callback;
	private JTextArea settlementArea;
	private JTextArea assignedArea;
	private JTextArea categoryArea;
	private boolean saved = false;

	/**
	 * Builds the dialog with only a plain runnable, so a save notifies without order arrays.
	 */
	public DictionariesDialog(Frame owner, WorkflowStatuses statuses, Categories categories, Runnable onSaved) {
		this(owner, statuses, categories, onSaved, null);
	}

	/**
	 * Builds the dialog with only the mapping callback, which receives the three order arrays on
	 * save.
	 */
	public DictionariesDialog(Frame owner, WorkflowStatuses statuses, Categories categories, DictionariesCallback callback) {
		this(owner, statuses, categories, null, callback);
	}

	/**
	 * Holds both notification kinds, but each public constructor fills only one of them; save
	 * checks the callback first.
	 */
	private DictionariesDialog(Frame owner, WorkflowStatuses statuses, Categories categories, Runnable onSaved, DictionariesCallback callback) {
		super(owner, I18n.get("ksef.dict.title"), true);
		this.statuses = statuses;
		this.categories = categories;
		this.onSavedAction = onSaved;
		this.callback = callback;
		setSize(600, 520);
		setMinimumSize(new Dimension(500, 420));
		setLocationRelativeTo(owner);
		buildUi();
	}

	/**
	 * Becomes true only after all three reorder calls return without an exception; Cancel or a
	 * failed save leaves it false.
	 */
	public boolean isSaved() { return saved; }

	private void buildUi() {
		setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();

		// The dictionary texts are read only here, so later changes to the dictionaries do not
		// show in an open dialog.
		settlementArea = createTextArea(statuses.getStatusText());
		assignedArea = createTextArea(statuses.getAssigneesText());
		categoryArea = createTextArea(categories.getCategoriesText());

		tabs.addTab(I18n.get("ksef.dict.tab.rozliczenie"), createTab(settlementArea, I18n.get("ksef.dict.hint.rozliczenie")));
		tabs.addTab(I18n.get("ksef.dict.tab.przypisano"), createTab(assignedArea, I18n.get("ksef.dict.hint.przypisano")));
		tabs.addTab(I18n.get("ksef.dict.tab.kategoria"), createTab(categoryArea, I18n.get("ksef.dict.hint.kategoria")));

		add(tabs, BorderLayout.CENTER);

		Theme theme = ThemeHolder.getActiveTheme();
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
		buttonsPanel.setBorder(new MatteBorder(1, 0, 0, 0, theme.gridLine()));

		JButton saveBtn = createButton(I18n.get("ksef.btn.save"), theme.accent());
		JButton cancelBtn = createButton(I18n.get("ksef.btn.cancel"), theme.textSecondary());
		buttonsPanel.add(cancelBtn);
		buttonsPanel.add(saveBtn);
		add(buttonsPanel, BorderLayout.SOUTH);

		// Cancel disposes without calling any reorder method, so the dictionaries are left as they
		// were and saved stays false.
		cancelBtn.addActionListener(e -> dispose());
		saveBtn.addActionListener(e -> save());
	}

	private JPanel createTab(JTextArea area, String hint) {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(new EmptyBorder(14, 14, 14, 14));

		Theme theme = ThemeHolder.getActiveTheme();
		JLabel hintLabel = new JLabel(hint);
		hintLabel.setFont(FontSupport.uiFont(12f));
		hintLabel.setForeground(theme.tabInactiveText());
		panel.add(hintLabel, BorderLayout.NORTH);

		JScrollPane scroll = new JScrollPane(area);
		scroll.setBorder(new LineBorder(theme.gridLine()));
		panel.add(scroll, BorderLayout.CENTER);

		// Wrapping the note in HTML lets the label render it small and italic.
		JLabel noteLabel = new JLabel("<html><small><i>" + I18n.get("ksef.dict.note") + "</i></small></html>");
		noteLabel.setForeground(Color.GRAY);
		panel.add(noteLabel, BorderLayout.SOUTH);

		return panel;
	}

	private JTextArea createTextArea(String content) {
		JTextArea area = new JTextArea(content, 12, 30);
		area.setFont(FontSupport.uiFont(13f));
		area.setMargin(new Insets(8, 10, 8, 10));
		return area;
	}

	/**
	 * Reorders all three dictionaries from the edited text, notifies exactly one listener,
	 * confirms and closes.
	 */
	private void save() {
		final int[] statusOrder;
		final int[] assigneeOrder;
		final int[] categoryOrder;
		try {
			// The calls run in order, so if the assignee or category reorder throws, the earlier
			// reorder calls have already run while saved stays false.
			statusOrder   = statuses.reorderStatuses(settlementArea.getText());
			assigneeOrder = statuses.reorderAssignees(assignedArea.getText());
			categoryOrder = categories.reorderCategories(categoryArea.getText());

			saved = true;
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
				I18n.get("ksef.dict.save.error") + "\n" + ex.getMessage(),
				I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
			// Returning here keeps the dialog open so the user can correct the text and try again.
			return;
		}

		// The callback takes priority; the runnable runs only when there is no callback.
		// Exceptions from either are logged and do not stop the confirmation or the close.
		if (callback != null) {
			try {
				callback.onSaved(statusOrder, assigneeOrder, categoryOrder);
			} catch (Exception ex) {
				AppLogger.logError("[DictionariesDialog] callback onSavedMapped", ex);
			}
		} else if (onSavedAction != null) {
			try {
				onSavedAction.run();
			} catch (Exception ex) {
				AppLogger.logError("[DictionariesDialog] callback onSaved", ex);
			}
		}

		JOptionPane.showMessageDialog(this,
			I18n.get("ksef.dict.saved"), I18n.get("ksef.config.saved.title"), JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	/**
	 * Delegates to the shared button styling so these buttons match the rest of the UI.
	 */
	private static JButton createButton(String text, Color fg) {
		return ButtonStyles.createButton(text, fg);
	}
}
