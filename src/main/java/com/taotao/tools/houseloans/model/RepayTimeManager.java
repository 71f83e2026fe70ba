/*
 * Lazily created singleton that builds the selectable loan terms once: 30 RepayTime items for 1 to
 * 30 years, each labelled with its years and month count. It also offers helpers that convert
 * years to months.
 */
package com.taotao.tools.houseloans.model;

import com.taotao.tools.houseloans.bean.IUIShowText;
import com.taotao.tools.houseloans.bean.RepayTime;

import java.util.ArrayList;
import java.util.List;

public class RepayTimeManager {

    private static final int MAX_COUNT = 30;
    private static final int MIN_COUNT = 1;
    private static final int DEFAULT_COUNT = 19;

    private List<IUIShowText> times;
    private static RepayTimeManager sManager;

    private RepayTimeManager() {
        initRepayCount();
    }

    private void initRepayCount() {
        times = new ArrayList<>();
        for (int i = MIN_COUNT; i <= MAX_COUNT; i++) {
            RepayTime time = new RepayTime();
            time.setCount(i);
            // For i = 20 the label carries 20 and 240.
            time.setShowText(String.format("%d年(%d期)", i, i *12));
            times.add(time);
        }
    }

    /**
     * Returns the shared list itself, so a caller's changes affect every later caller.
     */
    public List<IUIShowText> getTimes() {
        return times;
    }

    /**
     * Both overloads multiply years by 12, so 25 years gives 300 months.
     */
    public int getRepayCount(RepayTime time) {
        return time.getCount() * 12;
    }

    public int getDefaultCount() {
        return DEFAULT_COUNT;
    }

    public static RepayTimeManager getManager() {
        if (sManager == null) {
            synchronized (RepayTimeManager.class) {
                if (sManager == null) {
                    sManager = new RepayTimeManager();
                }
            }
        }

        return sManager;
    }

    public int getRepayCount(int years) {
        return years * 12;
    }
}
