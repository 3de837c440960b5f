/*
 * Runs the login screen under Robolectric against a server that TestSupport starts before every
 * test, covering login, remembered fields, language switching, refused accounts, the update
 * prompt, links and failed replies. Two helpers drive the flow: start builds the activity and lets
 * the version check's reply arrive, and logIn fills the fields, clicks the button and waits for an
 * outcome. Results are read through shadows (started intents, toasts, dialogs, notifications) and
 * through files and preferences the screen leaves behind. A language change alters the default
 * locale, so it is restored after every test.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.UserProfile;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.tallelin.smartcoach.rpc.ServerResponseError;

/** The login screen's jobs (J-L1 to J-L8) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Read when the test instance is built, before any test changes it, so tearDown can put back
	 * the default locale a language restart replaces.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		// The login writes its caches under getExternalFilesDir, whose files the first test
		// checks, so storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Called before every test so that the version check, login and data requests all get
		// answers.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails midway, so a Portuguese default never leaks into later
		// tests.
		Locale.setDefault(locale);
	}

	/** Starts the screen, waits for its version check, and logs in with the given fields. */
	private LoginActivity logIn(String user, String pass, boolean remember) throws Exception {
		LoginActivity login = start(new Intent());
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(pass);
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(remember);
		TestSupport.click(login, "Log in");
		// Returns on either outcome: a started activity means the login went through, a hidden
		// progress bar means it stopped; callers check which.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				|| login.findViewById(R.id.login_loading_progress).getVisibility() != View.VISIBLE);
		return login;
	}

	private LoginActivity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, which sends the version
		// check.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The reply comes back on another thread; the fixed pause gives it time, and idling the
		// looper then runs what it posted to the main thread.
		Thread.sleep(300); // the version check's reply
		ShadowLooper.idleMainLooper();
		return login;
	}

	@Test
	public void logInLoadsTheDataAndOpensHome() throws Exception {
		// a custom action made offline is sent to the server on login
		Api.saveFileAsGzip(RuntimeEnvironment.getApplication(), "coach", Api.USER_DEFINED_CUSTOM_ACTIONS,
				"[{\"uid\":\"OFF-1\",\"name\":\"Press\",\"color\":\"#FF0000\",\"synced_with_server\":false,\"is_live\":true}]");
		// The offline action above is marked unsynced, so this login must send it and store it
		// back as synced.
		LoginActivity login = logIn("coach", "coach1", false);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Marta Ribeiro", ((UserProfile) home.getParcelableExtra(LoginActivity.PROFILE)).getName());
		assertTrue(login.isFinishing());
		FullDataBundle data = FullDataBundle.getInstance();
		assertEquals("coach", data.getUserName());
		assertEquals(1, data.getSportId());
		assertEquals(6, data.getSportDefinition().getPlayersNumber());
		assertEquals(7, data.getPositions().size());
		// Fails if any one of the three collections is empty.
		assertFalse(data.getFullMenu().isEmpty() || data.getUserDefinedMenu().isEmpty() || data.getSimpleActions().isEmpty());
		assertTrue(data.getFavoriteTeams() != null && data.getMatchStore() != null);
		assertTrue(data.getUserDefinedCustomActions().get(0).getSyncedWithServer());
		assertTrue(data.getCustomActions().stream().anyMatch(a -> a.getUid().equals("OFF-1")));
		assertTrue(Api.readFileFromGzip(login, "coach", Api.USER_DEFINED_CUSTOM_ACTIONS).contains("\"synced_with_server\":true"));
		// Every cache file must exist in the user's own folder on external storage.
		for (String cache : new String[] {Api.PROFILE_CACHE_FILE, Api.MENU_CACHE_FILE, Api.POSITIONS_CACHE_FILE,
				Api.FAVORITE_TEAMS_CACHE_FILE, Api.CUSTOM_CACHE_FILE, Api.SPORT_DEFINITION_CACHE, Api.SIMPLE_ACTIONS_CACHE})
			assertTrue(cache, new File(login.getExternalFilesDir(null), "coach/" + cache).exists());
	}

	@Test
	public void rememberMeFillsTheFieldsOnTheNextStart() throws Exception {
		// The password is still remembered on the next start, as the assertions show; the test
		// does not rely on whether the server accepts this pair.
		logIn("mister", "wrong", true);
		LoginActivity next = start(new Intent());
		assertEquals("mister", ((TextView) next.findViewById(R.id.username)).getText().toString());
		assertEquals("wrong", ((TextView) next.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.remember_me)).isChecked());
		// unchecked on a later login, nothing is kept
		logIn("mister", "wrong", false);
		// With the box unchecked, the fields and the box all come back empty.
		next = start(new Intent());
		assertEquals("", ((TextView) next.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((TextView) next.findViewById(R.id.password)).getText().toString());
		assertFalse(((CheckBox) next.findViewById(R.id.remember_me)).isChecked());
	}

	@Test
	public void languageIsStoredAndAppliedOnTheRestart() throws Exception {
		LoginActivity login = start(new Intent());
		((Spinner) login.findViewById(R.id.lang_spinner)).setSelection(1);
		// Delivers the spinner's selection callback, which stores the language and restarts the
		// screen.
		ShadowLooper.idleMainLooper();
		assertEquals("pt", login.getSharedPreferences(SmartCoachActivity.SETTINGS, 0).getString(SmartCoachActivity.LOCALE_LANG, ""));
		Intent restart = shadowOf(login).getNextStartedActivity();
		assertTrue(login.isFinishing());
		// Resetting the default first means the locale checked below can only come from the stored
		// preference.
		Locale.setDefault(locale);
		LoginActivity again = start(restart);
		assertEquals(new Locale("pt", "PT"), again.getResources().getConfiguration().locale);
		assertEquals(1, ((Spinner) again.findViewById(R.id.lang_spinner)).getSelectedItemPosition());
		// No further restart: applying the stored language on start must not trigger another one.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Picking Português restarts the screen in Portuguese (tearDown restores the locale). */
	@Test
	public void pickingPortugueseTranslatesTheScreen() throws Exception {
		LoginActivity login = start(new Intent());
		Spinner spinner = (Spinner) login.findViewById(R.id.lang_spinner);
		// Looks the entry up by its value rather than a fixed position, so the test holds if the
		// spinner's order changes.
		for (int i = 0; i < spinner.getCount(); i++)
			if (LoginActivity.LOCALE_PT.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		ShadowLooper.idleMainLooper();
		LoginActivity again = start(shadowOf(login).getNextStartedActivity());
		assertNotNull(TestSupport.findByText(again.getWindow().getDecorView(), "Iniciar sessão"));
		assertEquals("Nome de utilizador", ((TextView) again.findViewById(R.id.username)).getHint().toString());
	}

	@Test
	public void refusedLoginsStayOnTheScreen() throws Exception {
		LoginActivity login = logIn("coach", "wrong", false);
		assertEquals("Login failed: Wrong username or password", ShadowToast.getTextOfLatestToast());
		// A wrong password alone does not show the account panel.
		assertEquals(View.GONE, login.findViewById(R.id.account_expired).getVisibility());
		// Each row holds a user name and the label of the panel button that account shows.
		String[][] cases = {{"expired", "Account expired"}, {"blocked", "Account blocked"}, {"guest", "No permission for this app"}};
		for (String[] c : cases) {
			// Each of these accounts uses its name followed by "1" as password, e.g. expired /
			// expired1.
			login = logIn(c[0], c[0] + "1", false);
			assertNull(shadowOf(login).getNextStartedActivity());
			TestSupport.click(login, c[1]);
			// Clicking the label hides the panel as INVISIBLE, not GONE, and opens a page in the
			// browser.
			assertEquals(View.INVISIBLE, login.findViewById(R.id.account_expired).getVisibility());
			assertEquals("http://www.vendor.example/expired/", shadowOf(login).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void anOlderVersionOffersTheUpdate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A version code of 0 makes the installed app older than the one the server reports, which
		// triggers the update offer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		LoginActivity login = start(new Intent());
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is available.", shadowOf(dialog).getMessage().toString());
		// Besides the dialog, exactly one notification is posted.
		assertEquals(1, shadowOf((NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// The positive button sends the user to the app's store page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.tallelin.smartcoach", shadowOf(login).getNextStartedActivity().getDataString());
	}

	@Test
	public void linksOpenTheBrowserAndTheVersionIsShown() throws Exception {
		LoginActivity login = start(new Intent());
		assertEquals("1.0", ((TextView) login.findViewById(R.id.version_label)).getText().toString());
		// When the versions match, no update dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.click(login, "Free trial / register");
		assertEquals("https://www.vendor.example/smartcoach", shadowOf(login).getNextStartedActivity().getDataString());
		TestSupport.click(login, "Forgot password?");
		assertEquals("https://www.vendor.example/forgot-password", shadowOf(login).getNextStartedActivity().getDataString());
	}

	/** What ServerRequest hands on: null (no answer), 999 (parse error), 888 (time-out). */
	@Test
	public void failedRepliesStopTheChain() throws Exception {
		LoginActivity login = start(new Intent());
		// The handlers are called directly, skipping the network, to feed them the failed replies
		// ServerRequest can produce.
		login.loginResponse(null);
		assertEquals("No response from the server", ShadowToast.getTextOfLatestToast());
		login.loginResponse(error(Api.JSON_PARSE_ERROR, "Error on method: v1/auth/get_token"));
		assertEquals("Error on method: v1/auth/get_token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		login.sportDefinitionsResponse(error(Api.SOCKET_TIMEOUT, "Timeout on method: v1/sport/sport_definitions"));
		// A time-out shows a fixed sentence, a line break, then the error's own message.
		assertEquals("The server did not answer in time.\nTimeout on method: v1/sport/sport_definitions",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		login.simpleActionsResponse(null);
		// A null reply to this step shows the same sentence with nothing added.
		assertEquals("The server did not answer in time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the reply to sending the custom actions made offline, the chain's second step
		Method createCustom = LoginActivity.class.getDeclaredMethod("createCustomActionsReponse", ServerResponse.class);
		createCustom.setAccessible(true);
		// Clears earlier dialogs so the assertion below cannot pass on one left over from the
		// steps above.
		ShadowAlertDialog.reset();
		createCustom.invoke(login, (Object) null);
		assertEquals("The server did not answer in time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// None of the failed replies moved on to another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Builds a failed reply with a given code and message and an empty body.
	 */
	private static ServerResponseError error(int code, String message) {
		ServerResponseError e = new ServerResponseError();
		e.setCode(code);
		e.setMessage(message);
		e.setResponse("");
		return e;
	}
}
