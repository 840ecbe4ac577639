/*
 * Hosts four tabs, History, Dialler, Contacts and Settings, in a ViewPager kept in step with the
 * action bar tabs: swiping selects the matching tab, and selecting a tab moves the pager. The
 * selected tab is saved to shared preferences on pause and restored on resume, with the Dialler as
 * the default. The activity also holds a small call state, a number and two flags, that is exposed
 * through getData and setData. onContactSelected fills that state before switching to the Dialler.
 */
package com.rennovik.android.paygwizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rennovik.android.paygwizard.fragments.CallHistoryFragment;
import com.rennovik.android.paygwizard.fragments.ContactsFragment;
import com.rennovik.android.paygwizard.fragments.DiallerFragment;
import com.rennovik.android.paygwizard.fragments.UserBalanceFragment;
import com.rennovik.android.paygwizard.fragments.UserLoginFragment;
import com.rennovik.android.paygwizard.utilities.DataSharingInterface;
import com.rennovik.android.paygwizard.utilities.OnContactSelectedListener;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;
import com.rennovik.android.paygwizard.utilities.WizardJSONAPI;

public class MainActivity extends AppCompatActivity implements DataSharingInterface, OnContactSelectedListener {

    /**
     * Static so the static PageAdapter can reach it without an activity reference. It is assigned
     * at the end of onCreate and must be set before getItem(3) runs.
     */
    private static WizardDbAdapter mDbHelper;
    /**
     * callNumber, fromPhoneDialer and fromContacts make up the state copied out by getData and
     * replaced by setData.
     */
    private String callNumber = null;
    private boolean fromPhoneDialer = false;
    private boolean fromContacts = false;
    ViewPager mViewPager;
    PageAdapter mPageAdapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_main);

        // The title is replaced when WizardJSONAPI.isStag() returns true.
        if (WizardJSONAPI.isStag()) {
            this.setTitle("STAG! STAG! STAG!");
        }

        // Establish view pager
        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode gives the action bar the tab strip that the pager is kept in step
        // with.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final View contentView = findViewById(android.R.id.content);

        // Create the ViewPager and set its PagerAdapter to be the class PageAdapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Each page change hides the keyboard so it does not stay over the next page, and any
        // failure while hiding it is ignored. The matching tab is then selected.
        mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        try {
                            InputMethodManager imm = (InputMethodManager)
                                    MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                        } catch (Exception ignored) {

                        }
                        // When swiping between pages, select the corresponding tab.
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
        );

        mPageAdapter = new PageAdapter(getSupportFragmentManager());
        this.mViewPager.setAdapter(mPageAdapter);

        //Create a tab listener that is called when the user changes tabs.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        //Add tabs, specifying the tab's text and TabListener
        actionBar.addTab(actionBar.newTab().setText("History").setTabListener(tabListener), false);
        // Only the Dialler tab is added as selected, making it the first tab shown before onResume
        // applies any saved one.
        actionBar.addTab(actionBar.newTab().setText("Dialler").setTabListener(tabListener), true);
        actionBar.addTab(actionBar.newTab().setText("Contacts").setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText("Settings").setTabListener(tabListener), false);

        // Open database
        mDbHelper = new WizardDbAdapter(this);
    }

    /**
     * Supplies the fragment for each of the four tabs.
     */
    public static class PageAdapter extends FragmentPagerAdapter {

        /**
         * Constructor of <code>PageAdapter</code>
         */
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 follow the tab order, and default shares the Dialler case, though
            // getCount limits positions to 0 through 3. Position 3 checks login each time it is
            // built: UserBalanceFragment when logged in, otherwise UserLoginFragment.
            switch (position) {
                case 0:
                    return new CallHistoryFragment();
                case 1:
                default:
                    return new DiallerFragment();
                case 2:
                    return new ContactsFragment();
                case 3:
                    boolean loggedIn;
                    mDbHelper.open();
                    loggedIn = mDbHelper.isUserLoggedIn();
                    mDbHelper.close();
                    return loggedIn ? new UserBalanceFragment() : new UserLoginFragment();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the info item is handled here; other items go to the superclass.
        if (id == R.id.action_info) {
            this.openAboutUs();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save selected tab
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This relies on a tab being selected, which holds once onCreate has added the tabs with
        // the Dialler selected.
        editor.putInt("tabState", this.getSupportActionBar().getSelectedTab().getPosition());
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Load select tab
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved value, the default 1 selects the Dialler. Example: leaving while on
        // Contacts saves 2, so returning reopens Contacts.
        this.getSupportActionBar().setSelectedNavigationItem(sharedPreferences.getInt("tabState", 1));

    }

    private void openAboutUs() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public Bundle getData() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromPhoneDialer", this.fromPhoneDialer);
        bundle.putBoolean("fromContacts", this.fromContacts);
        bundle.putString("callNumber", this.callNumber);
        return bundle;
    }

    @Override
    public void setData(Bundle bundle) {
        // Missing flags keep their current values, but callNumber has no such fallback: a bundle
        // without "callNumber" sets it to null. Example: a bundle holding only fromContacts=false
        // clears the number and leaves fromPhoneDialer unchanged.
        this.fromPhoneDialer = bundle.getBoolean("fromPhoneDialer", this.fromPhoneDialer);
        this.fromContacts = bundle.getBoolean("fromContacts", this.fromContacts);
        this.callNumber = bundle.getString("callNumber");
    }

    @Override
    public void onContactSelected(String number) {
        // The number and its Contacts origin are stored before the tab switch, so a following
        // getData call returns them.
        this.callNumber = number;
        this.fromContacts = true;

        // Switch tab view
        this.getSupportActionBar().setSelectedNavigationItem(1);
    }

    /**
     * notifyDataSetChanged alone does not replace fragments a FragmentPagerAdapter already holds,
     * so the activity restarts itself. The new instance builds a new PageAdapter whose getItem
     * checks login again for Settings, and onPause of the old instance saves the tab that onResume
     * of the new one restores.
     */
    public void reloadTabContent() {
        // Reload pager content
        this.mViewPager.getAdapter().notifyDataSetChanged();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posted with a 1 ms delay, so the jump runs from the message queue after the current work.
     * Passing false switches to Settings without the scroll animation, and the page change
     * listener then selects the matching tab.
     */
    public void showAccountScreen() {
        this.mViewPager.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(3, false);
                    }
                }
                , 1);
    }
}
