package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentManager (android.support.v4.app, not served here): the
 * members that ChatActivity and Glide 3.7 use. It keeps the added fragments and brings each one to the
 * state of its host (the FragmentActivity, or the parent fragment for a child manager).
 */
public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    private final List<Fragment> mAdded = new ArrayList<Fragment>();
    private int mState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    /**
     * Transactions begun here run their operations as soon as commit is called, whereas the
     * support library's commit only schedules them to run later on the main thread.
     */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    void addFragment(Fragment fragment, int containerId, String tag) {
        if (fragment.mAdded) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.mContainerId = containerId;
        fragment.mTag = tag;
        fragment.mAdded = true;
        mAdded.add(fragment);
        moveFragment(fragment, mState);
    }

    void setHidden(Fragment fragment, boolean hidden) {
        fragment.mHidden = hidden;
        if (fragment.mView != null) {
            fragment.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /** Moves every added fragment to the host's new state; fragments added meanwhile go there too. */
    void moveToState(int state) {
        mState = state;
        for (Fragment fragment : new ArrayList<Fragment>(mAdded)) {
            moveFragment(fragment, state);
        }
    }

    void dispatchLowMemory() {
        for (Fragment fragment : new ArrayList<Fragment>(mAdded)) {
            fragment.performLowMemory();
        }
    }

    private void moveFragment(Fragment f, int state) {
        while (f.mState < state) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performCreate(mParent != null ? mParent.mActivity : mActivity, mParent);
                    break;
                case Fragment.CREATED:
                    f.performActivityCreated(findContainer(f.mContainerId));
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performStart();
                    break;
                default:
                    f.performResume();
                    break;
            }
        }
        while (f.mState > state) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performDestroyView();
                    break;
                default:
                    f.performDestroy();
                    break;
            }
        }
    }

    private ViewGroup findContainer(int id) {
        if (id == 0) {
            return null;
        }
        View view = mParent != null ? (mParent.mView != null ? mParent.mView.findViewById(id) : null)
                : mActivity.findViewById(id);
        if (!(view instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id)
                    + " for fragment " + (view == null ? "" : view));
        }
        return (ViewGroup) view;
    }
}
