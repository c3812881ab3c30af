/*
 * Floating action button whose arrow points toward the current session in an agenda, and which
 * hides when there is nothing to point to. Callers pass either the displayed day's index among the
 * agenda dates (setDifferentDayData) or list positions within the current day (setSameDayData).
 * Each input is mapped to a position constant and then to an animated show-and-rotate or a hide.
 * Once a different-day call yields NEXT_PAGE or PREV_PAGE, same-day updates are ignored until
 * another different-day call replaces that state. A cloud config setting can disable the button
 * entirely, and every click is tracked as a metric before the caller's listener runs.
 */
package me.welretor.ui.agenda;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

public class AgendaNowButton extends FloatingActionButton{

    public static final int NEXT_PAGE = 0;
    public static final int ABOVE_VIEW = 1;
    public static final int IN_VIEW = 2;
    public static final int BELOW_VIEW = 3;
    public static final int NO_MORE_TODAY = 4;
    public static final int PREV_PAGE = 5;
    public static final int NO_PAGE = 6;
    public static final int UNKNOWN = 7;
    @IntDef ({ NEXT_PAGE, ABOVE_VIEW, IN_VIEW, BELOW_VIEW, NO_MORE_TODAY, PREV_PAGE, NO_PAGE, UNKNOWN})
    public @interface CurrentSessionPosition {}

    /**
     * Starts as NO_PAGE, so same-day updates are accepted until a different-day call sets a page
     * direction.
     */
    private int currentPosition = NO_PAGE;

    /**
     * Rotations applied to the right-pointing arrow drawable. currentGoToRotation holds the last
     * target so that repeated requests do not animate again.
     */
    private static final float ROTATION_RIGHT = 0;
    private static final float ROTATION_DOWN = 270;
    private static final float ROTATION_LEFT = 180;
    private static final float ROTATION_UP = 90;
    private float currentGoToRotation = ROTATION_RIGHT;

    /**
     * When false, setRelativePositionOrientation does nothing, so the button stays hidden after
     * init.
     */
    private boolean mEnabled = true;

    public AgendaNowButton(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AgendaNowButton(Context context){
        // Chains through the two-argument constructor to the three-argument one with defStyleAttr
        // 0, so init runs exactly once.
        this(context, null);
    }

    public AgendaNowButton(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public void setDifferentDayData(@NonNull List<String> allAgendaDates, int currentPageCalendarDate) {
        currentPosition = getDifferentDayRelativePosition(allAgendaDates, currentPageCalendarDate);
        setRelativePositionOrientation(currentPosition);
    }

    public void setSameDayData(int currentSessionPosition, int firstVisible, int lastVisible) {
        // A pending page direction takes priority: the arrow keeps pointing to the other day until
        // the caller reports a different-day state again.
        if (currentPosition != NEXT_PAGE && currentPosition != PREV_PAGE) {
            currentPosition = getSameDayRelativePosition(currentSessionPosition, firstVisible, lastVisible);
            setRelativePositionOrientation(currentPosition);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Wraps the caller's listener so the metric is sent first. The listener is invoked
        // directly, so it must not be null.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackNowButtonClick();
                listener.onClick(v);
            }
        });
    }
    @Override
    public void hide() {
        // Sets GONE immediately, without FloatingActionButton's animated hide. showAndRotate later
        // detects that the button is not visible and plays its grow-in animation.
        setVisibility(GONE);
    }

    private void init(@NonNull Context context){
        setBackgroundTintList(UIUtils.getPrimaryColorStateList(context));
        setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_right));
        setScaleType(ScaleType.FIT_CENTER);

        // Treated as enabled when the setting is absent.
        mEnabled = CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.NOW_BUTTON_ENABLED, true);
        if(!mEnabled){
            hide();
        }
    }

    @CurrentSessionPosition
    private int getDifferentDayRelativePosition(@NonNull List<String> allAgendaDates, int currentPageCalendarDate){
        int todayPos = DateUtils.getCurrentDayPos(allAgendaDates,-1);
        if(todayPos != -1){
            // Example: today is at index 3. Page 1 gives NEXT_PAGE, page 5 gives PREV_PAGE, and
            // page 3 gives UNKNOWN, which the orientation switch ignores, leaving the button as it
            // was.
            if(currentPageCalendarDate < todayPos){
                return NEXT_PAGE;
            } else if (currentPageCalendarDate > todayPos){
                return PREV_PAGE;
            } else {
                return UNKNOWN;
            }
        } else {
            // There is no today day in the agendaActivity
            return NO_PAGE;
        }

    }

    @CurrentSessionPosition
    private int getSameDayRelativePosition(int firstSessionPosition, int firstVisible, int lastVisible) {
        int relativePosition;
        // Example: with firstVisible 5 and lastVisible 4, session 2 gives ABOVE_VIEW, session 9
        // gives BELOW_VIEW, and session 7 gives IN_VIEW.
        if(firstSessionPosition == -1)  //If there are no sessions valid for this time, no need to show the Now button
            relativePosition = NO_MORE_TODAY;
        else if(firstSessionPosition < firstVisible)    //The session we are looking for is above us.
            relativePosition = ABOVE_VIEW;
        else if(firstSessionPosition >= firstVisible + lastVisible) //The session we are looking for is below us.
            relativePosition =  BELOW_VIEW;
        else    //The session we are looking for is on screen so we don't need the Now button
            relativePosition = IN_VIEW;

        return relativePosition;
    }

    private void setRelativePositionOrientation(@CurrentSessionPosition int relativePosition){
        if(mEnabled) {
            // UNKNOWN falls to the default branch and changes neither visibility nor rotation.
            switch (relativePosition) {
                case NEXT_PAGE:
                    showAndRotate(ROTATION_RIGHT);
                    break;
                case ABOVE_VIEW:
                    showAndRotate(ROTATION_DOWN);
                    break;
                case BELOW_VIEW:
                    showAndRotate(ROTATION_UP);
                    break;
                case PREV_PAGE:
                    showAndRotate(ROTATION_LEFT);
                    break;
                case NO_PAGE:
                case NO_MORE_TODAY:
                case IN_VIEW:
                    hide();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Private
     * ****************************************************************************************
     */
    private void showAndRotate(float newRotation){
        // Does nothing when the button is already visible at the requested rotation.
        if(currentGoToRotation != newRotation || getVisibility() != View.VISIBLE)  {
            AnimatorSet animate = new AnimatorSet();
            List<ObjectAnimator> animations = new ArrayList<>();
            // When appearing, the target rotation is set directly and the button scales up from
            // 70%, so it does not spin into place.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);

                //At the very beginning, animate the button as if its growing from the center.
                animations.add(ObjectAnimator.ofFloat(this, "scaleX", 0.7f, 1));
                animations.add(ObjectAnimator.ofFloat(this, "scaleY", 0.7f, 1));

                setRotation(newRotation);
            } else {
                //We already have a button on the screen, just rotate in place
                animations.add(ObjectAnimator.ofFloat(this, "rotation", getRotation(), newRotation));
            }
            // One set plays either the two scale animations together or the single rotation
            // animation.
            animate.playTogether(animations.toArray(new ObjectAnimator[animations.size()]));
            animate.start();
            currentGoToRotation = newRotation;
        }
    }

    /**
     * Each click is recorded as an "action" metric with the identifier "nowButton".
     */
    private void trackNowButtonClick(){
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("nowButton")
                .track();
    }
}
