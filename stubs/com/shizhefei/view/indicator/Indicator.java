// Stand-in for the shizhefei ViewPagerIndicator library's Indicator (not served here): only the
// nested listener type that OnTransitionImageListener implements.
package com.shizhefei.view.indicator;

import android.view.View;

public interface Indicator {

    /** Told how far each tab view is selected while the pager moves (0 to 1). */
    interface OnTransitionListener {
        void onTransition(View view, int position, float selectPercent);
    }
}
