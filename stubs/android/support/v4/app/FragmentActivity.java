package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the support library's FragmentActivity (android.support.v4.app, not served here): an
 * Activity with getSupportFragmentManager(), whose added fragments follow its lifecycle (views made in
 * onStart, once the content view is set).
 */
public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.moveToState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.moveToState(Fragment.ACTIVITY_CREATED);
        mFragments.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.moveToState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        mFragments.moveToState(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mFragments.moveToState(Fragment.ACTIVITY_CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.moveToState(Fragment.INITIALIZING);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }
}
