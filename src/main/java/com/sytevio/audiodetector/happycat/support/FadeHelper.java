/*
 * Fades a view's alpha from one value to another with its property animator, defaulting to 400 ms.
 */
package com.sytevio.audiodetector.happycat.support;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class FadeHelper {
    public static final FadeHelper INSTANCE = new FadeHelper();

    private FadeHelper() {}

    public final void fadeAlpha(View view, float from, float to) {
        fadeAlpha(view, from, to, 400L);
    }

    public final void fadeAlpha(View view, float from, float to, long duration) {
        // The start alpha is applied first so the fade begins there; the null listener drops any
        // listener left on this view's reused animator.
        view.setAlpha(from);
        ViewPropertyAnimator animator = view.animate()
                .alpha(to)
                .setListener(null);
        animator.setDuration(duration);
    }
}
