package app.invoices;

import app.solsatra.KsefApiClient;
import app.log.AppLogger;
import app.repo.Repository;
import app.repo.RepositoryFactory;

import java.util.Date;
import java.util.List;

/**
 * Stan synchronizacji dla jednej firmy.
 * <p>
 * Dane (daty, batche, progress, lastModified) leżą w bazie danych,
 * w zakresie NIP firmy.
 * <p>
 * Firmy są izolowane — zmiana firmy = zmiana scope'u zapytań do bazy.
 */
public class FirmSyncState
{

	// ======================== Stan pamieci ========================

	public KsefConfig config;
	public KsefApiClient apiClient;

	public boolean dirty = false;

	/** Trwa pobieranie tej firmy (FirmFetchWorker). */
	public volatile boolean running = false;

	/** Firma zablokowana do tego timestampa.
	 * Timestamp w ms z System.currentTimeMillis(). */
	public volatile long blockedUntilMillis = 0;

	/** Licznik prob bez sukcesu. */
	public volatile int retryCount = 0;

	public boolean isBlocked ()
	{
		return blockedUntilMillis > System.currentTimeMillis ();
	}

	public int secondsUntilUnblocked ()
	{
		final long remaining = blockedUntilMillis - System.currentTimeMillis ();
		// Whole seconds, rounded down, never negative; 1999 ms remaining gives 1.
		return remaining <= 0 ? 0 : (int) (remaining / 1000);
	}

	public FirmSyncState (final KsefConfig cfg)
	{
		config = cfg;
		// The API client is bound to the token and NIP at construction; later edits to config do
		// not reach it.
		apiClient = new KsefApiClient (cfg.token, cfg.nip);
	}

	// ======================== Cykl zycia ========================

	/** No-op — stan jest trzymany w bazie. */
	public void reset ()
	{
		// Brak stanu do czyszczenia.
	}

	/** Pola edytowane przez uzytkownika leza w bazie — nie ma czego przeladowac. */
	public void reloadUserFields ()
	{
		// Brak stanu do przeladowania.
	}

	// ======================== Odczyt z bazy ========================

	/** @return otwarte repozytorium (IKsefRepository).
	 * Brak polaczenia = wyjatek. */
	private Repository repository ()
	{
		final Repository r = RepositoryFactory.getInstance ();
		// Every read and write goes through this check, so a closed database raises
		// IllegalStateException instead of returning empty data.
		if (r == null || !r.isOpen ())
			throw new IllegalStateException ("Brak połączenia z bazą danych (IKsefRepository)");
		return r;
	}

	/**
	 * Data OD z fetchFrom firmy — używana gdy baza pusta (pierwsze pobieranie).
	 * Gdy baza niepusta: późniejsza z fetchFrom i (lastSync - 1 dzień).
	 */
	public Date computeFetchFrom ()
	{
		final Date initialDate = parseFetchFrom ();
		// Data is scoped by NIP, so each firm's last date is independent.
		final Date last = repository ().getLastFetch (this.config.nip);
		if (last == null)
			return initialDate;
		// Odejmij 1 dzień
		final java.util.Calendar cal = java.util.Calendar.getInstance ();
		cal.setTime (last);
		// Going back one day re-fetches the boundary day so invoices near the last sync are not
		// missed.
		cal.add (java.util.Calendar.DATE, -1);
		final Date lookback = cal.getTime ();
		// Wybierz pozniejsza z dwoch dat
		if (initialDate == null)
			return lookback;
		// fetchFrom acts as a lower bound: with fetchFrom 2024-05-01 and lastModified 2024-03-10,
		// fetching starts on 2024-05-01.
		return initialDate.after (lookback) ? initialDate : lookback;
	}

	// Pomocnicze parsowanie daty z konfiguracji.
	private Date parseFetchFrom ()
	{
		if (this.config == null)
			return null;
		final String s = this.config.fetchFrom;
		if (s == null || s.trim ().isEmpty ())
			return null;
		try
		{
			return new java.text.SimpleDateFormat ("yyyy-MM-dd").parse (s.trim ());
		}
		catch (final Exception e)
		{
			AppLogger.warn (
				"[FirmState] Niepoprawny format company.fetchFrom='" + s + "' (oczekiwany YYYY-MM-DD)");
			// An invalid date is logged and treated as absent, so only lastModified decides the
			// start.
			return null;
		}
	}

	/** lastModified z ostatniego sync. */
	public Date getLastSyncDate ()
	{
		return repository ().getLastFetch (this.config.nip);
	}

	/** Ustawia lastModified. */
	public void setLastSyncDate (final Date d)
	{
		repository ().setLastFetch (this.config.nip, d);
	}

	// ======================== Daty per klucz ========================

	/** Czyta ostatnio zapisana date dla danego klucza. Null gdy brak. */
	public Date loadDateFor (final String key)
	{
		return repository ().findDate (this.config.nip, key);
	}

	/** Zapisuje date dla danego klucza (null jest pomijany). */
	public void saveDateFor (final String key, final Date currentSync)
	{
		if (currentSync == null) return;
		repository ().setDateFor (this.config.nip, key, currentSync);
	}

	// ======================== Identyfikatory faktur ========================

	/** Przekazuje liste identyfikatorow do repozytorium w zakresie NIP tej firmy.
	 * @return liczba zwrocona przez repozytorium */
	public int countMissing (final List streamIds)
	{
		// The list and NIP are passed straight to countNew, and its result is returned
		// unchanged.
		return repository ().countNew (streamIds, this.config.nip);
	}

	// ======================== Batch / progress (zapis do bazy) ========================

	/** Zapisuje batch faktur do bazy (gdy niepusty) i ustawia lastModified na teraz. */
	public void saveBatch (final List rows)
	{
		final Repository repo = repository ();
		if (rows != null && !rows.isEmpty ())
			repo.saveAll (rows, this.config.nip);
		// lastModified is advanced even for an empty batch, so the next computeFetchFrom starts
		// from now minus one day.
		repo.setLastFetch (this.config.nip, new Date ());
	}

	/** Zapisuje pola użytkownika faktury (bez kategorii) do bazy. */
	public void updateUserFields (final String ksefNumber, final int statusIndex, final int assigneeIndex, final String note)
	{
		// The category is always 0 here; use the overload with categoryIndex for any other one.
		repository ().updateUserFieldsForCompany (ksefNumber, this.config.nip, statusIndex, assigneeIndex, 0, note);
	}

	/** Zapisuje pola użytkownika faktury z jawną kategorią. */
	public void updateUserFields (final String ksefNumber, final int statusIndex, final int assigneeIndex,
		final int categoryIndex, final String note)
	{
		repository ().updateUserFieldsForCompany (ksefNumber, this.config.nip, statusIndex, assigneeIndex, categoryIndex, note);
	}

	// ======================== Statystyki ========================

	/** Liczba faktur w bazie dla tej firmy. */
	public int getInvoiceCount ()
	{
		return repository ().countXml (this.config.nip);
	}
}
