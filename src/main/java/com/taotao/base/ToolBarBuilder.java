/*
 * Fluent builder that collects toolbar settings and, in build, applies them to a Toolbar and to
 * the title and right-hand TextViews found in the activity layout. The setters only store values,
 * and nothing touches the views until build. build also installs the toolbar as the support action
 * bar and removes its elevation. By default the back icon is shown with icon_btn_back, the right
 * view is hidden, and tapping navigation finishes the activity.
 */
package com.taotao.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taotao.calculator.R;

public class ToolBarBuilder {

    private Toolbar toolbar;
    private String title;
    private String titleTextColor;
    private int navigationIconId;

    private View.OnClickListener navigationClickListener;
    private View.OnClickListener rightClickListener;
    private String rightStr;
    /**
     * -1 means no right icon; any other value is loaded as a drawable resource id.
     */
    private int rightIcon = -1;
    /**
     * Hidden by default, so callers must pass hideRight(false) for the right text, icon or
     * listener to appear at all.
     */
    private boolean hideRight = true;
    private boolean hideBackIcon;
    private Toolbar.OnMenuItemClickListener menuItemClickListener;

    public ToolBarBuilder() {
        hideBackIcon = false;
        navigationIconId = R.drawable.icon_btn_back;
    }

    public ToolBarBuilder setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public ToolBarBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolBarBuilder setTitleTextColor(String titleTextColor) {
        this.titleTextColor = titleTextColor;
        return this;
    }

    public ToolBarBuilder setNavigationIconId(int navigationIconId) {
        this.navigationIconId = navigationIconId;
        return this;
    }

    public ToolBarBuilder setNavigationClickListener(View.OnClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
        return this;
    }

    public ToolBarBuilder setRightClickListener(View.OnClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
        return this;
    }

    public ToolBarBuilder setRightStr(String rightStr) {
        this.rightStr = rightStr;
        return this;
    }

    public ToolBarBuilder setRightIcon(int resId) {
        this.rightIcon = resId;
        return this;
    }

    public ToolBarBuilder hideRight(boolean val) {
        this.hideRight = val;
        return this;
    }


    public ToolBarBuilder setMenuItemClickListener(Toolbar.OnMenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
        return this;
    }

    public ToolBarBuilder hideBackIcon(boolean hideBackIcon) {
        this.hideBackIcon = hideBackIcon;
        return this;
    }

    public Toolbar build(AppCompatActivity context) {
        // With no toolbar set, build changes nothing and returns null.
        if (toolbar != null) {
            if (!hideBackIcon) {
                toolbar.setNavigationIcon(navigationIconId);
            }
            // Clears the toolbar's own title so that only the custom tv_toolbar_title view shows
            // text.
            toolbar.setTitle("");
            // tv_toolbar_title and tv_toolbar_right are looked up in the activity, so the layout
            // must contain both whenever a toolbar is passed.
            TextView toolbarTitle = context.findViewById(R.id.tv_toolbar_title);
            toolbarTitle.setText(title);
            if (!TextUtils.isEmpty(titleTextColor)) {
                // Color.parseColor accepts forms such as "#FFFFFF" and throws
                // IllegalArgumentException for a string it cannot read.
                toolbarTitle.setTextColor(Color.parseColor(titleTextColor));
            }

            // The default action closes the activity. It is stored in the field, so a second build
            // on the same builder reuses it.
            if (navigationClickListener == null) {
                navigationClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.finish();
                    }
                };
            }

            TextView toolbarRight = context.findViewById(R.id.tv_toolbar_right);

            if (!hideRight) {
                // An empty rightStr leaves the text the layout already had.
                if (!TextUtils.isEmpty(rightStr)) {
                    toolbarRight.setText(rightStr);
                }
                if (rightIcon != -1) {
                    Drawable drawable = context.getResources().getDrawable(rightIcon);
                    // setCompoundDrawables draws nothing without bounds, so the drawable's
                    // intrinsic size is set first.
                    drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    toolbarRight.setCompoundDrawables(null,null, drawable,null);
                }
                if (rightClickListener != null) {
                    toolbarRight.setOnClickListener(rightClickListener);
                }
            } else {
                toolbarRight.setVisibility(View.GONE);
            }

            // setSupportActionBar runs before the navigation listener is set below, so the action
            // bar setup cannot replace navigationClickListener.
            context.setSupportActionBar(toolbar);
            // Elevation is zeroed on both the toolbar and the support action bar, so neither draws
            // a shadow.
            toolbar.setElevation(0);
            if (context.getSupportActionBar() != null) {
                context.getSupportActionBar().setElevation(0);
            }

            toolbar.setNavigationOnClickListener(navigationClickListener);
            if (menuItemClickListener != null) {
                toolbar.setOnMenuItemClickListener(menuItemClickListener);
            }

        }
        return toolbar;
    }
}
