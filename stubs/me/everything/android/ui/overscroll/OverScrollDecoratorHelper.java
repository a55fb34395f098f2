// Stand-in: replacement of the overscroll-decor library's helper for a support-library ViewPager (the served
// release of that library takes AndroidX views only). It turns off the framework's edge glow, which the
// library's bounce effect replaces; the bounce itself is not drawn.
package me.everything.android.ui.overscroll;

import android.support.v4.view.ViewPager;
import android.view.View;

public class OverScrollDecoratorHelper {
    public static void setUpOverScroll(ViewPager viewPager) {
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
