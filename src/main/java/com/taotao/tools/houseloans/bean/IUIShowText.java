/*
 * Lets list items such as RepayTime expose an editable display string.
 */
package com.taotao.tools.houseloans.bean;

public interface IUIShowText {
    String getShowText();

    void setShowText(String showText);
}
