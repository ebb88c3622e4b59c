/*
 * Stand-in for the outside list library's view holder that RecordingItem binds: a holds the row's
 * view.
 */
package d.c.a.h;

import android.view.View;

public class b_2 {
    public final View a;

    public b_2(View a) {
        this.a = a;
    }
}
