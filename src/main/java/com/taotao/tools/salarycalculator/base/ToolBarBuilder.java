/*
 * Fluent builder that collects toolbar settings in fields and applies them all in build(activity);
 * the setters only record values, so their order does not matter. build expects the activity
 * layout to hold the Toolbar given to setToolbar plus text views tv_toolbar_title and
 * tv_toolbar_right. It puts the title in the text view rather than the Toolbar and shows or hides
 * the right-hand text and icon. It then installs the Toolbar as the support action bar with zero
 * elevation and wires the navigation and menu listeners.
 */
package com.taotao.tools.salarycalculator.base;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taotao.calculator.R;

/**
 * 工具类：页面Toolbar
 */
public class ToolBarBuilder {
    private Toolbar toolbar;
    private String title;
    /**
     * The right-hand view is hidden unless hideRight(false) is called, and only then are its text,
     * icon and listener applied.
     */
    private boolean hideRight = true;
    private String rightStr;
    /**
     * -1 means no right icon; any other value is used as a drawable resource id.
     */
    private int rightIcon = -1;
    private int navigationIconId = R.drawable.icon_btn_back;
    private boolean hideBackIcon = false;
    private Toolbar.OnMenuItemClickListener menuItemClickListener;
    private View.OnClickListener navigationClickListener;
    private View.OnClickListener rightClickListener;

    public ToolBarBuilder setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public ToolBarBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolBarBuilder setNavigationIconId(int id) {
        navigationIconId = id;
        return this;
    }

    public ToolBarBuilder setNavigationClickListener(View.OnClickListener listener) {
        this.navigationClickListener = listener;
        return this;
    }

    public ToolBarBuilder setRightClickListener(View.OnClickListener listener) {
        this.rightClickListener = listener;
        return this;
    }

    public ToolBarBuilder setRightStr(String rightStr) {
        this.rightStr = rightStr;
        return this;
    }

    public ToolBarBuilder setRightIcon(int rightIcon) {
        this.rightIcon = rightIcon;
        return this;
    }

    public ToolBarBuilder hideRight(boolean hideRight) {
        this.hideRight = hideRight;
        return this;
    }

    public ToolBarBuilder setMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
        return this;
    }

    public ToolBarBuilder hideBackIcon(boolean hideBackIcon) {
        this.hideBackIcon = hideBackIcon;
        return this;
    }

    public Toolbar build(final AppCompatActivity activity) {
        // With no toolbar set nothing is applied and null is returned.
        if (toolbar != null) {
            if (!hideBackIcon) { // 没有设置隐藏标志
                toolbar.setNavigationIcon(navigationIconId);
            }
            // The Toolbar's own title is emptied so the text appears only in tv_toolbar_title.
            toolbar.setTitle("");
            final TextView tvTitle = activity.findViewById(R.id.tv_toolbar_title);
            tvTitle.setText(title);

            // 默认为点击返回关闭。外部未设置监听时，默认执行关闭操作，否则使用外部监听
            if (navigationClickListener == null) {
                // Because this assigns the field, later build calls on the same builder keep this
                // listener, which finishes the first activity.
                navigationClickListener= new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                };
            }

            final TextView tvRight = activity.findViewById(R.id.tv_toolbar_right);
            if (!hideRight) {
                // A null or empty rightStr leaves whatever text the layout gave the view.
                if (!TextUtils.isEmpty(rightStr)) {
                    tvRight.setText(rightStr);
                }
                if (rightIcon != -1) {
                    // setCompoundDrawables draws only within bounds, so they are set to the
                    // drawable's intrinsic size first.
                    Drawable drawable=activity.getResources().getDrawable(rightIcon);
                    drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                    tvRight.setCompoundDrawables(null,null,drawable,null);
                }
                if (rightClickListener != null) {
                    tvRight.setOnClickListener(rightClickListener);
                }
            } else {
                tvRight.setVisibility(View.GONE);
            }

            activity.setSupportActionBar(toolbar);
            // Elevation is zeroed on both the toolbar and the action bar that wraps it, so neither
            // casts a shadow.
            toolbar.setElevation(0);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setElevation(0);
            }
            toolbar.setNavigationOnClickListener(navigationClickListener);
            // The menu listener is only replaced when one was supplied.
            if (menuItemClickListener != null) {
                toolbar.setOnMenuItemClickListener(menuItemClickListener);
            }
        }
        return toolbar;
    }
}
