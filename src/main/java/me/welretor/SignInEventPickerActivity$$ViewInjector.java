/*
 * Binds the event picker's four views to the activity's fields by resource id, and reset nulls the
 * same fields again. inject needs the content view already set so the finder can locate the ids.
 */
package me.welretor;

import android.view.View;

import butterknife.ButterKnife;

public class SignInEventPickerActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final me.welretor.SignInEventPickerActivity target, Object source)
  {
    View view;
    // Each lookup is required, so a layout without one of these ids fails here, and the error
    // names the field from the quoted description rather than leaving the field null.
    view = finder.findRequiredView(source, R.id.signin_signed_in_as, "field 'mSignedInAsTextView'");
    target.mSignedInAsTextView = (android.widget.TextView)view;
    view = finder.findRequiredView(source, R.id.signin_event_list, "field 'mEventsList'");
    target.mEventsList = (android.widget.ListView)view;
    view = finder.findRequiredView(source, R.id.signin_add_event_layout, "field 'mAddEventLayout'");
    target.mAddEventLayout = (android.widget.LinearLayout)view;
    view = finder.findRequiredView(source, R.id.signin_add_event_button, "field 'mAddEventButton'");
    target.mAddEventButton = (me.welretor.views.ColoredButton)view;
  }

  public static void reset(me.welretor.SignInEventPickerActivity target)
  {
    target.mSignedInAsTextView = null;
    target.mEventsList = null;
    target.mAddEventLayout = null;
    target.mAddEventButton = null;
  }
}
