package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The agenda's sliding "My Agenda" panel: a SlidingUpPanelLayout with the expanded / collapse calls the agenda
 * screen makes (the back key collapses an open panel).
 */
public class MyAgendaSlidingUpPanelView extends SlidingUpPanelLayout {

    public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs) {
        // Passes defStyle 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True only in the fully expanded state; any other panel state counts as not expanded.
     */
    public boolean isPanelExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public void collapsePanel() {
        setPanelState(PanelState.COLLAPSED);
    }
}
