/*
 * Stand-in for the outside list library's item base that RecordingItem extends: h() names the
 * item's row layout, d(holder, position) binds the item to that row.
 */
package d.c.a.h;

public abstract class a {
    public abstract int h();

    public abstract void d(b_2 holder, int position);
}
