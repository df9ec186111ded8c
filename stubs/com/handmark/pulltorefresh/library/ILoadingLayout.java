package com.handmark.pulltorefresh.library;

/**
 * Stand-in for the PullToRefresh library's ILoadingLayout (com.handmark.pulltorefresh.library, not served
 * here): the labels that ChatActivity and PlayListActivity set on the pull header.
 */
public interface ILoadingLayout {
    /** Shown while the list is pulled down, before the pull is far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while the refresh listener's work is going on. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once the pull is far enough that letting go starts a refresh. */
    void setReleaseLabel(CharSequence releaseLabel);
}
