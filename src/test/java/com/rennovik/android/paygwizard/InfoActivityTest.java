/*
 * Tests the About screen: the list of other apps, fetched and cached in WizardDbAdapter together
 * with a lastUpdatedApps timestamp, plus the tutorial, share and website links. The cached list is
 * reused while its timestamp is recent and fetched again once it is older.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoActivityTest extends AppHarness {

	/**
	 * Builds a new InfoActivity on each call and returns its other-apps list.
	 */
	private ListView openApps() {
		return Robolectric.buildActivity(InfoActivity.class).setup().get().findViewById(R.id.lvOtherApps);
	}

	/**
	 * Stores one app and sets lastUpdatedApps to the current time less daysAgo days, at 86,400,000
	 * ms a day. The long literal keeps the multiplication in long arithmetic.
	 */
	private void storeApps(int daysAgo) {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.appAdd("Kept App", "", "market://details?id=com.example.kept");
		db.applicationSettingSet("lastUpdatedApps",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
		db.close();
	}

	@Test
	public void theOtherAppsAreFetchedAndStoredAndATapOpensTheStore() {
		final ListView apps = openApps();
		await(() -> apps.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, apps.findViewById(R.id.tvOtherAppsListLabel).getVisibility());
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		assertEquals(3, db.appsFetch().size());
		db.close();

		apps.performItemClick(null, 1, 1);
		Intent store = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.dialler"), store.getData());
	}

	@Test
	public void theStoredListIsKeptForSevenDays() {
		storeApps(6);
		ListView apps = openApps();
		await(() -> true);
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Kept App", text(apps.getAdapter().getView(1, null, apps), R.id.tvAppName));

		storeApps(8);
		ListView refreshed = openApps();
		await(() -> refreshed.getAdapter().getCount() == 4);
	}

	@Test
	public void theTutorialButtonAndShare() {
		ListView apps = openApps();
		View info = apps.getRootView();
		info.findViewById(R.id.btnTutorial).performClick();
		Intent tutorial = awaitStarted();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals("info", tutorial.getStringExtra("fromPage"));

		info.findViewById(R.id.btnShare).performClick();
		Intent share = awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("helpdesk.example"));

		TextView link = info.findViewById(R.id.tvLink);
		URLSpan[] spans = link.getUrls();
		assertEquals(1, spans.length);
		spans[0].onClick(link);
		Intent site = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.helpdesk.example/dialler"), site.getData());
	}
}
