/*
 * Stand-in for Groupie's list item base that RecordingItem extends: getLayout() names the item's
 * row layout, bind(viewHolder, position) binds the item to that row.
 */
package com.xwray.groupie.kotlinandroidextensions;

public abstract class Item {
    public abstract int getLayout();

    public abstract void bind(GroupieViewHolder viewHolder, int position);
}
