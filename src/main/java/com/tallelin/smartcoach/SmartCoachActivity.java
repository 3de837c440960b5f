package com.tallelin.smartcoach;

/**
 * Names of the app's SharedPreferences file and of its keys.
 */
public final class SmartCoachActivity {

	public static final String SETTINGS = "com.tallelin.smartcoach.SETTINGS";
	public static final String LOCALE_LANG = "localeLang";
	public static final String LOCALE_COUNTRY = "localeCountry";
	public static final String FIRST_RUN = "firstRun";

	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private SmartCoachActivity() {
	}
}
