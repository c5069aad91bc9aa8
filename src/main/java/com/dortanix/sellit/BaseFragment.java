package com.dortanix.sellit;

import android.app.Activity;
import android.app.Fragment;

/**
 * Base of the screens MainActivity shows. mActivity is the hosting MainActivity; it is set when
 * MainActivity creates a screen and again when the screen is attached.
 */
public class BaseFragment extends Fragment {
    public MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    /**
     * Back key on this screen: goes back to the previous screen of the tab.
     */
    public void onBackPressed() {
        mActivity.goToPreviousScreen();
    }
}
