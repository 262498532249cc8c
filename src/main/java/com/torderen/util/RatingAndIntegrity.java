/*
 * Static helpers for a game host: a rating prompt paced by counters kept in preferences,
 * store-page links that fall back to a web address, package-name checks that log and may schedule
 * a delayed crash, a cached day count, an app restart, and plural word choice. The rating flow
 * reads and writes host preferences and the prompt-shown flag on the host state. Package checks
 * share the hackDetected flag with isHackDetected. The day count is cached in a static field on
 * first use.
 */
package com.torderen.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torderen.GameHost;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.R;
import com.torderen.tangram.TangramResources;

import java.util.Calendar;

public class RatingAndIntegrity {

	// Remembers the values computed by countDaysSince2000(),
	// so they can be retrieved quickly, without computing again.
	static private int cachedDays = -1;

	/**
	 * Set only by checkPackageName and never cleared here, so it stays true for the rest of the
	 * process.
	 */
	static private boolean hackDetected = false;

	/**
	 * Returns at once if the game was rated or the user chose not to be asked again; a dialog can
	 * only appear when resources are initialized and the aspect is standard, and never while
	 * aggressive ads run.
	 */
	public static void askUserToRate(GameHost host) {
		if (hasRatedGame(host)
				||  host.getState().getPreferences().getBoolean("DontAskAgainToRateGame",
						false))
			return;

		if (host.getState().isAggressiveAds())
			AnalyticsManager.logException(host.getActivity(), new IllegalStateException("Called askUserToRate while showing agressive fullscreen ads!"), false);
		else if (TangramResources.isInitialized() && TangramResources.getInstance().isStandardAspect) {
				// Count number of times user should have been asked for a
				// rating.
				int askCount = host.getState().getPreferences().getInt("NumTimesShouldHaveBeenAskedToRate", 0);
				// This counter grows on every eligible call, not only when a dialog shows, so the
				// 4th eligible call stores 4 and returns without asking.
				host.getState().getPreferences().setInt("NumTimesShouldHaveBeenAskedToRate", ++askCount);

				// Ask on 1st, 3rd, 6th, 11th and 21st time the popup would
				// appear.
				if (askCount == 1 || askCount == 3 || askCount == 6
						|| askCount == 11 || askCount == 21)
					;
				else
					return;

				// Increment the number of times the prompt was shown
				final int timesAsked = host.getState().getPreferences().getInt("NumTimesAskedToRate", 0) + 1;
				// Counts dialogs actually shown; the value is captured for the analytics messages
				// of both buttons.
				host.getState().getPreferences().setInt("NumTimesAskedToRate", timesAsked);

				host.getActivity().getString(host.getActivity().getApplicationInfo().labelRes);
				
				final String title = host.getActivity().getString(R.string.r_please_rate_our_game);

				String message = host.getActivity().getString(R.string.r_good_rating_motivate_us_) + "<br>";

				final String version = "v" + host.getAppVersion();
				
				// Marking the game rated makes later calls return at the first check; the casts
				// require the host to be a GActivity, otherwise a ClassCastException is thrown.
				final DialogInterface.OnClickListener doRate = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {

						host.getState().setRatePromptShown(false);
						host.getState().getPreferences().setBoolean("HasRatedGame", Boolean.TRUE);
						((GActivity)host).subtractSeconds(60);
						AnalyticsManager.logEvent("Clicked 'Rate Now' in dialog (app:"
								+ version + ", #timesAsked: " + timesAsked
								+ ").");

						((GActivity)host).setRatePromptTime(System.currentTimeMillis());
						
						RatingAndIntegrity.openRatingPage(host);
					}
				};

				DialogInterface.OnClickListener neverAskAgain = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						host.getState().getPreferences().setBoolean("DontAskAgainToRateGame", Boolean.TRUE);
						AnalyticsManager.logEvent("Clicked 'Don't ask again.' (app:"
								+ version + ", #timesAsked: " + timesAsked
								+ ").");
					}
				};

				// The third button has no listener, so "maybe later" stores nothing and the next
				// eligible call keeps counting.
				host.getState().setRatePromptShown(true);
				UiUtils.showAlertDialog(host, title, message, true,
						host.getActivity().getString(R.string.r_dont_ask_again), neverAskAgain, 
						host.getActivity().getString(R.string.r_rate_now), doRate, 
						host.getActivity().getString(R.string.r_maybe_later), null);
		}
	}
	
	/**
	 * After logging, a Runnable posted with a 1000 ms delay executes throw null, which raises a
	 * NullPointerException.
	 */
	public static void crashHackedApp(final GameHost host)
	{
		AnalyticsManager.logEventWithCategory("Crashing hacked version of app (pack=" + host.getActivity().getPackageName() + ")", "HACKING DETECTED");
		UiUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				 throw null;
			}
		}, 1000, false, host);
	
	}

	/**
	 * -1 marks the not-yet-computed state; once filled, the value does not change for the rest of
	 * the process, even when the date does.
	 */
	public static int getCachedDays() {
		if (cachedDays == -1)
			cachedDays = countDaysSince2000();
		
		return cachedDays;
	}

	/**
	 * Days from 1 January 2000 to today in the default calendar. The leap test runs on the year
	 * offset, which matches the real year because 2000 is divisible by 400. Example: 2 March 2001
	 * gives year 1, the loop adds 366 for 2000, and the day index 60 makes 426.
	 */
	public static int countDaysSince2000() {
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR) - 2000;

		int dayOfYearIndex = calendar.get(Calendar.DAY_OF_YEAR) - 1;

		int result = 0;
		for (int i = 0; i < year; ++i) {
			if ((i % 4 == 0 && i % 100 != 0)
					|| (i % 400 == 0)) {
				result += 366;
			} else {
				result += 365;
			}
		}
		result += dayOfYearIndex;

		return result;
	}

	static public boolean hasRatedGame(GameHost host) {
		return host.getState().getPreferences().getBoolean("HasRatedGame", false);
	}
	
	// Returns true if checkPackageName() found a foreign package name.
	static public boolean isHackDetected()
	{
		return hackDetected;
	}

	// Compares the hash of the package name with the hash of the original package.
	// Returns true, if hacking attempt was detected,
	// even if it fails to report it.
	synchronized static public boolean checkPackageHash(GameHost host)
	{
		// The loop uses the same formula as String.hashCode, with int overflow wrapping around.
		// Unlike checkPackageName, a mismatch here does not set hackDetected.
		String packageName = host.getActivity().getPackageName();
		final char[] s = packageName.toCharArray();
		final int n = s.length;
		int hash = 0;
		for (int i = 0; i < n; i++) {
		    hash = 31*hash + s[i];
		}

		if (hash != 258872948)
		{
			// Logging failures are swallowed so the method still returns true.
			try{
				AnalyticsManager.logEventWithCategory("Hacked version running with package = " + packageName, "HACKING DETECTED");
				AnalyticsManager.logException(host.getActivity(), new IllegalStateException("Hacked version running with package = " + packageName), true);
			}
			catch (Exception e){
				
			}
			return true;
		}
		
		return false;
	}
	
	// Checks if the package name contains the original package prefix.
	// The prefix is put together from pieces behind always-true conditions.
	// If it is missing, a crash is scheduled after a random delay.
	synchronized static public void checkPackageName(final GameHost host)
	{
		String packageName = host.getActivity().getPackageName();

		// The check is a substring match, so any package name that contains the assembled prefix
		// passes.
		if (!packageName.contains("com"  + ((Math.random()>-1.0) ? ".lit" : "a") + 
									(Math.random()>-1.0 ? "tlebe" : "b") + 
									(Math.random()>-1.0 ? "arga" : "c") + 
									(Math.random()>-1.0 ? "mes." : "d")
									))
		{
			AnalyticsManager.logException(host.getActivity(), new NullPointerException("HACKING ATTEMPT: " + packageName), true);
			
			// Set before the crash is posted, so isHackDetected already reports true during the
			// delay.
			hackDetected = true;
			
			UiUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The value is 0 to 4: 0 or 1 (two chances in five) throws a
					// NullPointerException, and each other value throws one of the other three.
					int hackMethod = (int)(Math.random() * 5);
					if (hackMethod == 0 || hackMethod == 1) // Null pointer
					{
						throw null; 
					}
					else if (hackMethod == 2) // Index out of bounds
					{
						throw new IndexOutOfBoundsException();
					}
					else if (hackMethod == 3) // Out of memory
					{
						throw new OutOfMemoryError();
					}
					else if (hackMethod == 4) // Illegal thread state
					{
						throw new IllegalThreadStateException();
					}
					else
					{
						if (Math.random() > 0.95)
						{
							UiUtils.showToast(host.getActivity(), "HACKED VERSION DETECTED! REPORT WAS SENT!");
						}
					}

				}
			}, (int)(Math.random()*5000), false, host);			
		}
	}
	
	// Opens the store page of this app, or the web page if no store app is installed.
	static public void openRatingPage(GameHost host)
	{
		// Tries the market URI first and only on ActivityNotFoundException opens the web address;
		// that second startActivity call is not guarded.
		Context context = host.getActivity();

	    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    // NO_HISTORY keeps the store screen off the back stack, while NEW_DOCUMENT with
	    // MULTIPLE_TASK opens it as a separate task.
	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    try {
	        context.startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
	    }
	}
	
	static public void openRatingPageFor(GameHost host, String packageName, String packageNameSuffix)
	{
		// A null suffix becomes empty, so the id is the package name alone.
		String suffix = packageNameSuffix == null ? "" : packageNameSuffix;
				
	    Uri uri = Uri.parse("market://details?id=" + packageName + suffix);
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    try {
	    	host.getActivity().startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	    	host.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + (packageNameSuffix == null ? "" : packageNameSuffix))));
	    }
	}
	
	// Restarts the currently running application.
	public static void restartApp(Context context) {
	    // Schedules the launch intent through AlarmManager 200 ms ahead, then ends the process. If
	    // there is no launch intent, nothing happens and nothing is logged. Any exception is
	    // logged, not rethrown.
	    try {
	        PackageManager manager = context.getPackageManager();
	        if (manager != null)
	        {
		        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());	        
		        if (intent != null)
		        {
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request
			        // code.
			        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123123, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			        AlarmManager alm  =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

			        alm.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
	
			        // The alarm must be set before exiting; it then fires after the process is
			        // gone and launches the app again.
			        System.exit(0);
		        }
	        }
	        else 
	        	AnalyticsManager.logException(context, new IllegalStateException("Can't restart app, Package Manager is null"), false);
	        
	    }
	    catch (Exception e)
	    {
	    	AnalyticsManager.logException(context, new IllegalStateException("Failed restarting application", e), false);
	    }
	}

	// Returns the English plural suffix: "" for 1, "s" for any other amount.
	@Deprecated
	public static String pluralSuffix(int amount)
	{
		if (amount == 1)
			return "";
		else
			return "s";
	}
	
	
	/**
	 * Only exactly 1 picks the singular word; 0 and negative amounts get the other word.
	 */
	public static String pluralOrOther(int amount, String singularWord, String notSingularWord)
	{
		if (amount == 1)
			return singularWord;
		else
			return notSingularWord;
	}
	
}
