/*
 * Styles the tab views of an indicator as it moves between tabs. For positions 0 to 2 it sets the
 * title text, and it colours the title with the accent when the tab is more than half selected, or
 * white otherwise. It also reports that tab's index to an optional listener while the tab is more
 * than half selected. Position 0 also reports being selected at 0.9 or above and unselected at 0.1
 * or below, with nothing reported in between.
 */
package com.taotao.tools.home;

import android.view.View;
import android.widget.TextView;

import com.shizhefei.view.indicator.Indicator;
import com.taotao.ads.R;

public class OnTransitionImageListener implements Indicator.OnTransitionListener {

    private IFirstTabListener mListener;

    public interface IFirstTabListener {

        void onVideoTabSelected();
        void onVideoTabUnSelected();
        void onSelectTabIndex(int index);
    }

    @Override
    public void onTransition(View view, int position, float selectPercent) {
        TextView textView = getTextView(view, position);
        // The 0.1 and 0.9 thresholds leave a gap in which no event fires, so small movements near
        // the middle do not toggle the state back and forth.
        if (null != mListener && position == 0) {
            if (selectPercent >= 0.9f) {
                mListener.onVideoTabSelected();
            } else if (selectPercent <= 0.1f){
                mListener.onVideoTabUnSelected();
            }
        }

        int color_accent = R.color.colorAccent;
        switch (position) {
            case 0:
                textView.setText("计算");
                textView.setTextColor(textView.getResources().getColor(selectPercent > 0.5f ? color_accent : R.color.white));
                // This fires on every transition callback while the tab is more than half
                // selected, so the listener may get the same index many times.
                if (selectPercent > 0.5f && null != mListener) {
                    mListener.onSelectTabIndex(0);
                }
                break;

            case 1:
                textView.setText("工具");
                textView.setTextColor(textView.getResources().getColor(selectPercent > 0.5f ? color_accent : R.color.white));
                if (selectPercent > 0.5f && null != mListener) {
                    mListener.onSelectTabIndex(1);
                }
                break;

            case 2:
                textView.setText("我的");
                textView.setTextColor(textView.getResources().getColor(selectPercent > 0.5f ? color_accent : R.color.white));
                if (selectPercent > 0.5f && null != mListener) {
                    mListener.onSelectTabIndex(2);
                }
                break;

        }
    }

    /**
     * Ignores position; the title is found by id inside the given tab view.
     */
    public TextView getTextView(View view, int position) {
        return view.findViewById(R.id.tv_title);
    }

    public void setListener(IFirstTabListener listener) {
        mListener = listener;
    }
}
