package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import me.welretor.R;

/**
 * The root of a screen's layout: the content frame ({@code R.id.content_frame}) with the toolbar
 * ({@code R.id.toolbar}) lying over its top. Normally the content frame is padded by the toolbar's height; a screen
 * that moves the toolbar itself (the agenda) removes that padding, and then pads the side navigation
 * ({@code R.id.side_navigation_container}, when the screen has a drawer) so that it starts under the toolbar.
 */
public class DDParentContainer extends FrameLayout {

    public DDParentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getToolbarHeight() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof DDToolbar) {
            return ((DDToolbar) toolbar).getToolbarHeight();
        }
        // Another view gives its laid-out height, 0 before layout. Without a toolbar the padding
        // becomes 0.
        return toolbar != null ? toolbar.getHeight() : 0;
    }

    private View getSideNavigationContainer() {
        // Searched from the root view, since the side navigation need not be inside this
        // container.
        return getRootView().findViewById(R.id.side_navigation_container);
    }

    private static void setTopPadding(View view, int top) {
        if (view != null) {
            // Only the top padding changes. A missing view, such as the side navigation of a
            // screen without a drawer, is ignored.
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public void setContentFramePadding() {
        setTopPadding(findViewById(R.id.content_frame), getToolbarHeight());
    }

    public void removeContentFramePadding() {
        setTopPadding(findViewById(R.id.content_frame), 0);
    }

    public void setSideNavigationContainerPadding() {
        setTopPadding(getSideNavigationContainer(), getToolbarHeight());
    }

    public void removeSideNavPadding() {
        setTopPadding(getSideNavigationContainer(), 0);
    }
}
