/*
 * Receives the three order arrays returned by the reorder calls when the dictionaries dialog
 * saves.
 */
package app.ui;

public interface DictionariesCallback {
	void onSaved(int[] statusOrder, int[] assigneeOrder, int[] categoryOrder);
}
