package com.tallelin.smartcoach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelin.smartcoach.rpc.Api;

import smartcoachserver.SmartCoachServer;

/** What the tests share: the replacement server, waiting for server replies, clicks by label, logging in. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts the replacement server once per JVM, on the address that the build gives the app. */
	public static synchronized void startServer() throws Exception {
		// A system property is JVM-wide, so the flag holds across the per-class sandboxes where a
		// static field would start fresh.
		if (System.getProperty("smartcoach.server.started") != null)
			return;
		SmartCoachServer.start(new URL(Api.serverUrl).getPort());
		System.setProperty("smartcoach.server.started", "true");
	}

	/** Runs the main looper while server replies come in, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s limit.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last run, so replies that arrived during the final sleep are handled before the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The first shown view under root whose text is the label. */
	public static View findByText(View root, String label) {
		// Exact text, depth-first, children in order; unlike findViewsWithText, "Log" does not
		// match "Log in".
		if (root instanceof TextView && label.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	public static void click(Activity activity, String label) {
		View view = findByText(activity.getWindow().getDecorView(), label);
		// performClick returns false when the view has no click listener, which fails too.
		assertTrue("no view labelled " + label, view != null && view.performClick());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens Home with the intent that login starts, and waits until it has fetched the matches the
	 * server lists, one by one, so that no reply of that chain reaches a later test.
	 */
	public static HomeActivity openHome(Intent intent) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		TextView progress = (TextView) home.findViewById(R.id.get_match_progress_label);
		// The back-reference needs the same number on both sides: "3 / 3" matches, "2 / 3" does
		// not.
		waitFor(() -> progress.getText().toString().matches("(\\d+) / \\1") && progress.getVisibility() != View.VISIBLE);
		return home;
	}

	/** Logs in through the login screen and returns the intent that opens Home, with the data chain done. */
	public static Intent login(String user, String password) throws Exception {
		startServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		click(login, "Log in");
		// peek leaves the intent in place, so it can be taken below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}
}
