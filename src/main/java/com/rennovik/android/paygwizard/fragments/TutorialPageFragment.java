package com.rennovik.android.paygwizard.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennovik.android.paygwizard.R;
import com.rennovik.android.paygwizard.TutorialActivity;
import com.rennovik.android.paygwizard.utilities.ImageFetcher;
import com.rennovik.android.paygwizard.utilities.ImageWorker;

/**
 * One page of the tutorial pager, showing a single drawable resource loaded through the activity's
 * shared ImageFetcher.
 */
public class TutorialPageFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private int mImageResId;
    private ImageView mImageView;
    private ImageFetcher mImageFetcher;
    
    
    /**
     * The resource id travels in the arguments bundle so the fragment can be recreated with it by
     * the framework.
     */
    public static TutorialPageFragment create(int imageResId) {
    	TutorialPageFragment fragment = new TutorialPageFragment();

    	Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageResId);
    	fragment.setArguments(args);
        
    	return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Grab the data needed to know what to display on the screen
        mImageResId = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        
        //Bind the views to their Java partners (the ones in the source)
        mImageView = (ImageView) v.findViewById(R.id.tutorialImage);
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //
        //If this fragment has been created & not anchors to an activity class that can deal with this then don't continue.
        //
        if (!TutorialActivity.class.isInstance(getActivity())) {
        	return;
        }
        
        //
        //Load the image from the resources into the ImageView.
        //We use an ImageFetcher (subclass of ImageWorker) to make it easy, including caching etc
        //

        mImageFetcher = ((TutorialActivity) getActivity()).getImageFetcher(); //Each fragment shares the app's image fetcher
        // The load is scheduled here rather than in onCreateView because the host activity and its
        // fetcher are only available once the activity is created.
        mImageFetcher.loadImage(mImageResId, mImageView); //Schedule the image load on the fragment specific ImageView
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mImageView is null if the view was never created. Pending work is cancelled and the
        // drawable cleared so the bitmap is not kept alive by a destroyed fragment.
        if (mImageView != null) {	//If it's been used at all
	        // Cancel any pending image work
	        ImageWorker.cancelWork(mImageView);
	        mImageView.setImageDrawable(null);
        }
    }

}
