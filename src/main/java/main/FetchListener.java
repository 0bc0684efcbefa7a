package main;

import java.util.List;

/**
 * Listener zdarzeń silnika pobierania ({@link FetchScheduler}).
 */
public interface FetchListener
{
    /** Wywoływane na EDT gdy silnik rozpoczął nowy cykl LIVE. */
    void onCycleStarted();

    /** Wywoływane na EDT gdy ta instancja stała się workerem. */
    void onWorkerReady(String hostName);

    /** Wywoływane na EDT gdy wszystkie joby cyklu zostały zakończone.
     *  @param completedJobs lista opisów wykonanych jobów, np. "Firma Sp. z o.o. (Subject1)" */
    void onCycleFinished(java.util.List<String> completedJobs);

    /**
     * Wywoływane na EDT gdy job pobrał faktury do bazy danych.
     *
     * @param encodedName klucz firmy
     * @param count       liczba pobranych faktur (&gt; 0)
     */
    void onInvoicesFetched(String encodedName, int count);

    /**
     * Wywoływane na EDT gdy job zakończył się błędem (np. odrzucone logowanie do KSeF).
     *
     * @param encodedName klucz firmy
     * @param message     komunikat błędu
     */
    void onJobError(String encodedName, String message);
}
