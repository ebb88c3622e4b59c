/*
 * Stand-in for Groupie's view holder that RecordingItem binds: getContainerView() is the row's
 * view.
 */
package com.xwray.groupie.kotlinandroidextensions;

import android.view.View;

public class GroupieViewHolder {
    private final View containerView;

    public GroupieViewHolder(View containerView) {
        this.containerView = containerView;
    }

    public View getContainerView() {
        return containerView;
    }
}
