package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment (android.support.v4.app, not served here): the members
 * that the app's fragments and Glide 3.7's SupportRequestManagerFragment use. Its FragmentManager drives
 * the lifecycle calls as the host FragmentActivity goes through its own.
 */
public class Fragment {
    static final int INITIALIZING = 0;     // not attached
    static final int CREATED = 1;          // onAttach and onCreate done
    static final int ACTIVITY_CREATED = 2; // view made and put in its container
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mActivity;
    Fragment mParentFragment;
    FragmentManager mChildFragmentManager;
    int mContainerId;
    String mTag;
    boolean mAdded;
    boolean mHidden;
    View mView;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public final boolean isAdded() {
        return mActivity != null && mAdded;
    }

    /** The manager of the fragments placed inside this one; they follow this fragment's lifecycle. */
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(null, this);
            mChildFragmentManager.moveToState(mState);
        }
        return mChildFragmentManager;
    }

    public void onAttach(Activity activity) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    // Called by FragmentManager; each step also moves the fragments inside this one.

    void performCreate(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParentFragment = parent;
        // The support Fragment calls onCreate after onAttach; this stub has no onCreate and moves
        // straight to CREATED.
        onAttach(activity);
        mState = CREATED;
        dispatchChildren();
    }

    void performActivityCreated(ViewGroup container) {
        mView = onCreateView(LayoutInflater.from(mActivity), container, null);
        if (mView != null) {
            if (mHidden) {
                mView.setVisibility(View.GONE);
            }
            if (container != null) {
                container.addView(mView);
            }
        }
        onActivityCreated(null);
        mState = ACTIVITY_CREATED;
        dispatchChildren();
    }

    void performStart() {
        onStart();
        mState = STARTED;
        dispatchChildren();
    }

    void performResume() {
        onResume();
        mState = RESUMED;
        dispatchChildren();
    }

    /**
     * No onPause is called here, unlike the support Fragment, which calls it when leaving the
     * resumed state.
     */
    void performPause() {
        mState = STARTED;
        dispatchChildren();
    }

    void performStop() {
        mState = ACTIVITY_CREATED;
        dispatchChildren();
        onStop();
    }

    /**
     * The support Fragment calls onDestroyView before its view is removed; this stub has no such
     * callback.
     */
    void performDestroyView() {
        mState = CREATED;
        dispatchChildren();
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }

    void performDestroy() {
        mState = INITIALIZING;
        dispatchChildren();
        onDestroy();
        onDetach();
        mActivity = null;
        mParentFragment = null;
    }

    void performLowMemory() {
        onLowMemory();
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchLowMemory();
        }
    }

    private void dispatchChildren() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveToState(mState);
        }
    }
}
