package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentTransaction (android.support.v4.app, not served here): the
 * members that ChatActivity and Glide 3.7 use. The operations are kept in order and carried out at once
 * by commit.
 */
public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Runnable> mOps = new ArrayList<Runnable>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment whose view goes into the container with that id. */
    public FragmentTransaction add(final int containerViewId, final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.addFragment(fragment, containerViewId, null);
            }
        });
        return this;
    }

    /** Adds a fragment with no view, found again by its tag. */
    public FragmentTransaction add(final Fragment fragment, final String tag) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.addFragment(fragment, 0, tag);
            }
        });
        return this;
    }

    public FragmentTransaction hide(final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.setHidden(fragment, true);
            }
        });
        return this;
    }

    public FragmentTransaction show(final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.setHidden(fragment, false);
            }
        });
        return this;
    }

    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        for (Runnable op : mOps) {
            op.run();
        }
        return 0;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
