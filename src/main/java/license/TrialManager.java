package license;

import app.log.AppLogger;
import main.AppConfig;
import main.AppSettings;

/**
 * Trial period manager. The trial start date is recorded on the
 * first call to {@link #ensureStarted()} and stored in the application
 * settings. Within {@value #TRIAL_DAYS} days the app works without any
 * license key.
 */
public final class TrialManager
{
	private TrialManager () {}

	/** Trial duration in days. */
	public static final int TRIAL_DAYS = 21;

	public static final String TRIAL_START_KEY = "license.trial_start";

	/** Record trial start date (once, on first run). The setting is
	 * stored under {@code license.trial_start} and the date format is
	 * {@code yyyy-MM-dd}. */
	public static void ensureStarted ()
	{
		try
		{
			final String cur = AppSettings.getInstance ().getString (TRIAL_START_KEY, "");
			// The start date is written only once; later calls keep the first recorded date, so
			// the trial is not restarted.
			if (cur == null || cur.trim ().isEmpty ())
			{
				final String today = new java.text.SimpleDateFormat ("yyyy-MM-dd").format (new java.util.Date ());
				AppSettings.getInstance ().setString (TRIAL_START_KEY, today);
				AppLogger.info ("[Trial] Start okresu próbnego: " + today + " (" + TRIAL_DAYS + " dni)");
			}
		}
		catch (final Throwable t)
		{
			AppLogger.warn ("[Trial] ensureStarted: " + t.getMessage ());
		}
	}

	/** Whether the current license allows access (see
	 * {@link LicenseManager#isAccessAllowed(boolean)}); a "local" license
	 * only counts when {@link AppConfig#standalone} is set. */
	public static boolean isLicensed ()
	{
		// Server mode is the inverse of standalone, so a "local" license counts only in standalone
		// mode.
		return LicenseManager.isAccessAllowed (!AppConfig.standalone);
	}

	/** Remaining trial days (0 = expired). MAX_VALUE if licensed. */
	public static int remainingDays ()
	{
		if (isLicensed ()) return Integer.MAX_VALUE;
		try
		{
			final String start = AppSettings.getInstance ().getString (TRIAL_START_KEY, "");
			// With no recorded start the full trial is reported, e.g. 21 days.
			if (start == null || start.trim ().isEmpty ()) return TRIAL_DAYS;
			final java.util.Date d = new java.text.SimpleDateFormat ("yyyy-MM-dd").parse (start.trim ());
			final long ms = System.currentTimeMillis () - d.getTime ();
			// Days are whole 24-hour periods since local midnight of the start date; started
			// 2024-03-01 and checked on the 5th at noon gives 4 used, 17 left.
			long daysUsed = ms / (24L * 60L * 60L * 1000L);
			// A start date in the future (clock moved back) counts as zero days used.
			if (daysUsed < 0) daysUsed = 0;
			long left = TRIAL_DAYS - daysUsed;
			if (left < 0) left = 0;
			if (left > TRIAL_DAYS) left = TRIAL_DAYS; // (sanity)
			return (int) left;
		}
		catch (final Throwable t) { return TRIAL_DAYS; }
	}

	/** Trial end date as {@code yyyy-MM-dd}. Empty string when no trial
	 * is recorded or the stored date is invalid. */
	public static String trialEndDate ()
	{
		try
		{
			final String start = AppSettings.getInstance ().getString (TRIAL_START_KEY, "");
			if (start == null || start.trim ().isEmpty ()) return "";
			final java.util.Calendar c = java.util.Calendar.getInstance ();
			c.setTime (new java.text.SimpleDateFormat ("yyyy-MM-dd").parse (start.trim ()));
			c.add (java.util.Calendar.DATE, TRIAL_DAYS);
			return new java.text.SimpleDateFormat ("yyyy-MM-dd").format (c.getTime ());
		}
		catch (final Throwable t) { return ""; }
	}

	/** Whether the trial period has expired (and no license is
	 * present). */
	public static boolean isTrialExpired ()
	{
		// A valid license always overrides an expired trial.
		return !isLicensed () && remainingDays () <= 0;
	}
}
