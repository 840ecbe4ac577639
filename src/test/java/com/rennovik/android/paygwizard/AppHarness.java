package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.rennovik.android.paygwizard.fragments.UserLoginFragment;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: a phone with its own ANDROID_ID (so the stub server keeps each test's
 * logins and overlay numbers apart), and waits for the app's requests to the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected Application app;
	protected String phoneId;

	private ExecutorService backgroundWork;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		// A random ID per test keeps the stub server's logins and overlay numbers separate.
		phoneId = "test-" + UUID.randomUUID();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, phoneId);
		// AsyncTask work runs on real threads of this pool, so requests go out while the main
		// looper is idled.
		backgroundWork = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(backgroundWork);
	}

	/** Lets the requests a test leaves running end within it, not in the next test. */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		backgroundWork.shutdown();
		// Waits at most 20 seconds. Then idles the main looper so the results are delivered inside
		// this test.
		backgroundWork.awaitTermination(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while requests run in the background. */
	protected static void await(BooleanSupplier condition) {
		// The wait times out after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each turn runs the posted onPostExecute callbacks before testing the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The sleep gives the background threads time between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the action and returns the popup it leads to, once the request behind it is answered. */
	protected static AlertDialog popupAfter(Runnable action) {
		// The popup shown before the action is remembered so it isn't taken for the new one.
		final Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so "Logging in..." and similar dialogs must be
			// skipped.
			return latest != null && latest != before && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog popup) {
		return shadowOf(popup).getMessage().toString();
	}

	/** Clicks the view and returns the message of the popup that follows. */
	protected static String popupMessageAfterClick(View view) {
		return message(popupAfter(view::performClick));
	}

	/** Waits for the next activity the app starts. */
	protected Intent awaitStarted() {
		// peek leaves the intent in place. get then removes it, so the next call waits for a new
		// one.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Selects a tab, as a tap on it does, and returns its fragment. */
	protected static Fragment tab(MainActivity main, int position) {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Logs in through the Settings tab and returns the main screen it reloads to. */
	protected MainActivity logIn(String email, String password) {
		MainActivity main = startMain();
		// Tab 3 is Settings, which shows UserLoginFragment while nobody is logged in.
		View login = ((UserLoginFragment) tab(main, 3)).getView();
		type(login, R.id.etLoginEmail, email);
		type(login, R.id.etLoginPassword, password);
		login.findViewById(R.id.btnLogIn).performClick();
		// reloadTabContent starts MainActivity again. Robolectric does not launch it, so a new one
		// is built.
		Intent reload = awaitStarted();
		assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
		return startMain();
	}

	/** The calls on the History tab's stats panel, once callStatsGet has answered. */
	protected static int callsOnHistory(MainActivity main) {
		View panel = tab(main, 0).getView();
		Dialog updating = ShadowDialog.getLatestDialog();
		await(() -> !updating.isShowing());
		// "12 calls" gives 12.
		return Integer.parseInt(text(panel, R.id.tvTotalCalls).replace(" calls", ""));
	}

	/** Types the number on the Dialler's keypad. */
	protected static void key(View dialler, String number) {
		// Indexed by digit, so '7' - '0' = 7 picks R.id.seven. A character that isn't a digit
		// throws ArrayIndexOutOfBoundsException.
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
		for (char digit : number.toCharArray())
			dialler.findViewById(keys[digit - '0']).performClick();
	}

	/** Dials the number on the Dialler tab and opens the Call costs screen that the lookup leads to. */
	protected CallCostsActivity callCosts(MainActivity main, String number) {
		View dialler = tab(main, 1).getView();
		dialler.findViewById(R.id.deleteButton).performLongClick();
		key(dialler, number);
		dialler.findViewById(R.id.dialButton).performClick();
		// The next activity started is expected to be Call costs, built here from its intent.
		return Robolectric.buildActivity(CallCostsActivity.class, awaitStarted()).setup().get();
	}
}
