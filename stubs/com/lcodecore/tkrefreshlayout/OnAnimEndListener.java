// Stand-in: callback of the local TwinklingRefreshLayout replacement; the header calls it when its end animation is over.
package com.lcodecore.tkrefreshlayout;

public interface OnAnimEndListener {
    void onAnimEnd();
}
