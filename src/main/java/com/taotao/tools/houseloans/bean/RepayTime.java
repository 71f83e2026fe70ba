package com.taotao.tools.houseloans.bean;

/**
 * A loan term offered in the term spinner: count is the number of years, showText what the row
 * shows, e.g. "20年(240期)".
 */
public class RepayTime implements IUIShowText {
    private int count;
    private String showText;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getShowText() {
        return showText;
    }

    @Override
    public void setShowText(String showText) {
        this.showText = showText;
    }
}
