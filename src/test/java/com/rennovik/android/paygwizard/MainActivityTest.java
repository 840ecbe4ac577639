/*
 * Checks the main screen's four tabs, their order and fragment types, and that the pager and
 * action bar stay in step. It also checks that the tab in use comes back after the activity is
 * destroyed and started again, and that the info menu item opens InfoActivity.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.rennovik.android.paygwizard.fragments.CallHistoryFragment;
import com.rennovik.android.paygwizard.fragments.ContactsFragment;
import com.rennovik.android.paygwizard.fragments.DiallerFragment;
import com.rennovik.android.paygwizard.fragments.UserLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppHarness {

	/**
	 * The Dialler, index 1, is selected at start. Setting the pager to 2 moves the bar's selection
	 * too, and tab(main, 0) leaves the pager on page 0, so each tab check here also switches page.
	 */
	@Test
	public void fourTabsWithTheDiallerFirstAndSwipingSelectsTheTab() {
		MainActivity main = startMain();
		ActionBar bar = main.getSupportActionBar();
		String[] names = { "History", "Dialler", "Contacts", "Settings" };
		assertEquals(4, bar.getTabCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], bar.getTabAt(i).getText());
		assertEquals(1, bar.getSelectedNavigationIndex());
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertTrue(tab(main, 0) instanceof CallHistoryFragment);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(tab(main, 1) instanceof DiallerFragment);
		assertTrue(tab(main, 2) instanceof ContactsFragment);
		assertTrue(tab(main, 3) instanceof UserLoginFragment);
	}

	@Test
	public void theTabInUseIsRestoredWhenTheAppComesBack() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		tab(controller.get(), 2);
		controller.pause().stop().destroy();
		MainActivity back = startMain();
		assertEquals(2, back.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(2, ((ViewPager) back.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void theInfoItemOpensAbout() {
		MainActivity main = startMain();
		// clickMenuItem returns true only when the item was handled.
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
		assertEquals(InfoActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}
}
