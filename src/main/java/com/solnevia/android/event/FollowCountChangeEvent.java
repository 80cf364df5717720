/*
 * An immutable event with one boolean; readers check isFollow to tell a follow from an unfollow.
 */
package com.solnevia.android.event;

public class FollowCountChangeEvent {
    private boolean follow;

    /**
     * follow is true after following a user, false after unfollowing.
     */
    public FollowCountChangeEvent(boolean follow) {
        this.follow = follow;
    }

    public boolean isFollow() {
        return follow;
    }
}
