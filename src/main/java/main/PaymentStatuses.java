package main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.AppLogger;
import app.repo.Repository;

/**
 * Statusy platnosci, przechowywane w Repository pod kluczem "payment".
 * Bez repozytorium lub przy pustej liscie uzywane sa wartosci domyslne.
 */
public class PaymentStatuses {

	/** Domyslne statusy platnosci. */
	public static final String[] DEFAULT_STATUSES = { "Nieznany", "Do zapłaty", "Zapłacono", "Później", "Nie zapłacę" };

	private final Repository settings;

	/** Biezace statusy (cache). */
	private List statuses = new ArrayList();

	/** Tworzy liste statusow czytana/zapisywana przez podane Repository (moze byc null). */
	public PaymentStatuses(Repository settingsRepo) {
		this.settings = settingsRepo;
		reload();
	}

	/**
	 * Odswiezenie cache z Repository.
	 */
	public void reload() {
		if (settings == null) {
			this.statuses = new ArrayList(Arrays.asList(DEFAULT_STATUSES));
			return;
		}

		List loaded = settings.getDictionary("payment");
		if (loaded == null || loaded.isEmpty()) {
			this.statuses = new ArrayList(Arrays.asList(DEFAULT_STATUSES));
		} else {
			this.statuses = loaded;
		}
	}

	/**
	 * Zapisuje domyslne statusy do Repository, gdy isDictionaryEmpty("payment") zwraca true.
	 */
	public static void bootstrapDefaults(Repository settingsRepo) {
		if (settingsRepo == null) return;
		try {
			if (!settingsRepo.isDictionaryEmpty("payment")) return;
			settingsRepo.saveDictionary("payment", Arrays.asList(DEFAULT_STATUSES));
			AppLogger.info("[PaymentStatuses] Bootstrap defaults: payment");
		} catch (Exception e) {
			AppLogger.logError("[PaymentStatuses] bootstrapDefaults", e);
		}
	}

	/** Konwersja listy statusow na String[]. */
	public String[] toArray() {
		return (String[]) statuses.toArray(new String[0]);
	}

	// --- Publiczne API ---

	/** Liczba statusow. */
	public int getCount() {
		return statuses.size();
	}

	/** Pobierz status po indeksie (bezpieczne - z fallbackiem). */
	public String getStatus(int index) {
		return safeGet(statuses, index);
	}

	/**
	 * Kopia listy statusow.
	 */
	public List copyStatuses() {
		return new ArrayList(statuses);
	}

	/** Tekst wielowierszowy (jeden status na wiersz). */
	public String toText() {
		return String.join("\n", statuses);
	}

	/**
	 * Parsuje tekst wielowierszowy i zapisuje. Pusty ->
	 * fallback na DEFAULT_STATUSES.
	 */
	public void setFromText(String text) {
		List lines = parseLines(text);
		if (lines.isEmpty()) {
			lines = new ArrayList(Arrays.asList(DEFAULT_STATUSES));
		}
		if (settings != null) {
			settings.saveDictionary("payment", lines);
		}
		this.statuses = lines;
	}

	// --- Statyczne ---

	/**
	 * Parsuje tekst wielowierszowy na liste (trim + pomija puste wiersze).
	 */
	private static List parseLines(String text) {
		List result = new ArrayList();
		if (text == null) return result;
		String[] parts = text.split("\n");
		for (int i = 0; i < parts.length; i++) {
			String trimmed = parts[i].trim();
			if (!trimmed.isEmpty()) result.add(trimmed);
		}
		return result;
	}

	private static String safeGet(List list, int index) {
		if (index >= 0 && index < list.size()) return (String) list.get(index);
		return list.isEmpty() ? "" : (String) list.get(0);
	}
}
