/*
 * Static helpers for the session detail screen: aligning a list's first row to a pixel offset,
 * reading that offset back, and filling a text view with a countdown or a status for the session.
 * Countdown timers live in a weak map keyed by text view, so each view runs at most one timer. A
 * new request cancels the old timer, detaching the view cancels the running one, and attaching it
 * again afterwards starts over from the current time.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.util.DateUtils;

public class SessionLayoutUtils
{
    private static final int MILLISECOND_INTERVAL = 1000;
    private static final int COUNTDOWN_NORMAL_TEXT_SIZE = 24;
    /**
     * Weak keys let a discarded text view and its timer entry be collected.
     */
    private static final Map<TextView, CountDownTimer> TIMERS = new WeakHashMap<>();

    private SessionLayoutUtils()
    {
        // Utility class.
    }

    public static void moveListViewToOffset(ListView listview, int offset)
    {
        if (listview == null || listview.getChildCount() == 0)
        {
            return;
        }

        // Skips the call when row 0 is already at the offset, so repeated syncs cause no extra
        // relayout.
        if (listview.getChildAt(0).getTop() != offset)
        {
            // Position 0 with offset y places row 0's top y pixels below the list top; a negative
            // y scrolls it partly off screen.
            listview.setSelectionFromTop(0, offset);
        }
    }

    public static int getFirstListItemOffset(ListView listview)
    {
        if (listview == null || listview.getChildCount() == 0 || listview.getFirstVisiblePosition() != 0)
        {
            // MIN_VALUE means no offset is known: no list, no rows, or row 0 scrolled off screen.
            return Integer.MIN_VALUE;
        }

        return listview.getChildAt(0).getTop();
    }

    public static void setTimingCounterForActivityTab(final TextView countdownTimerText, final AgendaDTO agenda, final Context context)
    {
        Date currentTime = new Date();
        Date sessionStartTime = agenda.getItem().getStartDate();

        // The session hasn't started yet.
        if (currentTime.before(sessionStartTime))
        {
            // For a start of 10:00:00 and a current time of 09:58:30 this gives 90000 ms, so the
            // timer ticks about 90 times at one-second steps.
            long timeDiffInMillis = sessionStartTime.getTime() - currentTime.getTime();

            // Cancelling the earlier timer for this view stops two timers writing the same text.
            CountDownTimer previous = TIMERS.remove(countdownTimerText);
            if (previous != null)
            {
                previous.cancel();
            }

            final CountDownTimer timer = new CountDownTimer(timeDiffInMillis, MILLISECOND_INTERVAL)
            {
                public void onTick(long millisUntilFinished)
                {
                    if (countdownTimerText != null && context != null)
                    {
                        countdownTimerText.setText(DateUtils.getClockTimeFromMillisRemaining(millisUntilFinished, context.getResources()));
                    }
                    else
                    {
                        this.cancel();
                    }
                }

                public void onFinish()
                {
                    if (countdownTimerText != null)
                    {
                        countdownTimerText.setText(R.string.happening_now);
                        // Text size is set to 24 dip, the same as in the ended and ongoing
                        // branches.
                        countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
                    }
                }
            }.start();

            if (countdownTimerText != null)
            {
                TIMERS.put(countdownTimerText, timer);
                countdownTimerText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    {
                        // A missing entry means a detach cancelled the timer; re-running from now
                        // may show the ongoing or ended text instead of a countdown. The listener
                        // removes itself first because the new call adds its own.
                        if (!TIMERS.containsKey(countdownTimerText))
                        {
                            v.removeOnAttachStateChangeListener(this);
                            setTimingCounterForActivityTab(countdownTimerText, agenda, context);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                        // Only the timer this listener was made for is cancelled; if a newer call
                        // replaced it, this stale listener just unregisters itself.
                        if (TIMERS.get(countdownTimerText) == timer)
                        {
                            TIMERS.remove(countdownTimerText);
                            timer.cancel();
                        }
                        else
                        {
                            v.removeOnAttachStateChangeListener(this);
                        }
                    }
                });
            }
        }
        // The session has already ended.
        else if (currentTime.after(agenda.getItem().getEndDate()))
        {
            // Reached when now is at or past the start and after the end; the ongoing branch below
            // includes the exact end time.
            countdownTimerText.setText(R.string.session_has_ended);
            countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
        }
        // The session is currently happening.
        else
        {
            countdownTimerText.setText(R.string.happening_now);
            countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
        }
    }
}
