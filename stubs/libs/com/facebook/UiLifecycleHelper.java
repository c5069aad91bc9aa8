// Stand-in for the Facebook SDK 3: ties an Activity's lifecycle to the active Session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null)
            Session.setActiveSession(new Session(mActivity));
    }

    // The callback hears the active session's state changes while the activity is resumed.
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null)
            session.addCallback(mCallback);
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null)
            session.removeCallback(mCallback);
    }

    // Sign-in and the dialogs finish without another activity, so no result is awaited here.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }
}
