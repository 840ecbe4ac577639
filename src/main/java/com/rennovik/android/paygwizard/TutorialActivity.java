/*
 * Shows a swipeable series of tutorial images the first time the app starts, or whenever it is
 * opened with a "fromPage" extra of "info"; otherwise it forwards straight to MainActivity.
 * onCreate reads and then sets the stored "hasTutorialBeenShown" setting. It builds a ViewPager
 * whose adapter creates one TutorialPageFragment per drawable in imageResIds, and keeps a row of
 * dot indicators and the Done button in step with the selected page. An ImageFetcher sized to the
 * screen is created here and exposed through getImageFetcher, and the lifecycle methods pause,
 * flush and close its cache.
 */
package com.rennovik.android.paygwizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rennovik.android.paygwizard.fragments.TutorialPageFragment;
import com.rennovik.android.paygwizard.utilities.ImageCache;
import com.rennovik.android.paygwizard.utilities.ImageFetcher;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

/*
 * Activity that shows the tutorial series of photos upon application start
 */
public class TutorialActivity extends FragmentActivity {
	
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String IMAGE_CACHE_DIR = "images";
	
	/**
	 * Sized from the static imageResIds, which is set when the class loads and so before any
	 * instance field initialiser runs; the four dot views found in onCreate must match its length.
	 */
	private ImageView[] dots = new ImageView[imageResIds.length];
	private String fromPage;
	private Button btnDone;
	
	private WizardDbAdapter mDbHelper;
	private ImageFetcher mImageFetcher;
	
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	
	public static final int[] imageResIds = new int[] {
		R.drawable.tutorial1,
		R.drawable.tutorial2,
		R.drawable.tutorial3,
		R.drawable.tutorial4
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new WizardDbAdapter(this);
		mDbHelper.open();
		// The flag is read before it is overwritten, so the first launch sees "N" (the default
		// when no value is stored) and every later launch sees "Y".
		String shownBefore = mDbHelper.applicationSettingOptFetch("hasTutorialBeenShown", "N");
		mDbHelper.applicationSettingSet("hasTutorialBeenShown", "Y");
		mDbHelper.close();

		// Retrieve the page this activity was opened from
		Bundle extras = getIntent().getExtras();
		// Falls back to an empty string when there are no extras or no fromPage key, so the later
		// equals checks never see null.
		fromPage = ((extras!=null) && (extras.containsKey("fromPage")))? extras.getString("fromPage"): "";
		// A repeat launch goes straight to MainActivity unless the tutorial was opened from the
		// info page, which may show it any number of times.
		if ("Y".equals(shownBefore) && !"info".equals(fromPage)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		
		// Begin layout
		setContentView(R.layout.activity_tutorial);
		
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only while the button is visible, which onPageSelected allows on the last
				// page alone.
				if (v.getVisibility() == View.VISIBLE) {
					// When opened from the info page, finishing returns to the caller instead of
					// starting MainActivity.
					if (!"info".equals(fromPage)) {
						// This also comes from the info page on the settings side
						startActivity(new Intent(TutorialActivity.this, MainActivity.class));
					}
					finish();
				}
			}
		});
		dots[0] = (ImageView) findViewById(R.id.dot0);
		dots[1] = (ImageView) findViewById(R.id.dot1);
		dots[2] = (ImageView) findViewById(R.id.dot2);
		dots[3] = (ImageView) findViewById(R.id.dot3);
		setOnDot(0);
		
		// Get Measurements
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int imageHeight = dm.heightPixels;
		int imageWidth = dm.widthPixels;
		
		// Create ImageFetcher
		ImageCache.ImageCacheParams cacheParams =
		        new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);
		// The target size is the full screen in pixels, for example 1080 by 1920 on such a
		// display, so each page image is requested at screen size.
		mImageFetcher = new ImageFetcher(this, imageWidth, imageHeight);
		mImageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);
		
		// Init Fragments
		mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), imageResIds.length);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		// Keeps up to two pages on each side of the current one, so with four pages only the far
		// end page is dropped while viewing the first or last page.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		    	setOnDot(position);
		    	// Done shows only on the last page, which is index 3 for four images.
		    	btnDone.setVisibility( (position == imageResIds.length-1)? View.VISIBLE: View.INVISIBLE );
		    }
		});
		
		// Set the current item based on the extra passed in to this activity
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		// -1 is the default when EXTRA_IMAGE is absent, which leaves the pager on page 0.
		if (extraCurrentItem != -1) {
		    mPager.setCurrentItem(extraCurrentItem);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets background image loads run again after onPause told them to stop early.
		mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Asks pending image tasks to stop early and flushes the cache while the activity is in
		// the background.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is closed only when the activity is destroyed, after its last flush in
		// onPause.
		mImageFetcher.closeCache();
	}
	
	private class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public TutorialPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment for the page; FragmentStatePagerAdapter may destroy it and
            // call this again as the user swipes.
            return TutorialPageFragment.create(imageResIds[position]);
        }

        @Override
        public int getCount() {
            return mSize;
        }
    }
	
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	
	/*
	 * Simple method to change the dot currently active
	 */
	protected void setOnDot(int ondot) {
		for (int i=0; i<dots.length; i++) {
			// The modulo maps any position onto a dot, for example 5 % 4 lights dot 1, and exactly
			// one dot is on after each call.
			dots[i].setImageResource( ((ondot % dots.length) == i)? R.drawable.dot_on: R.drawable.dot_off );
		}
	}
	
}
