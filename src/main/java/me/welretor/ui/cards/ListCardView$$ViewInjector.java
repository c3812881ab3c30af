/*
 * Butter Knife binder for ListCardView. inject looks up the five required views by id in the
 * source and casts each into the target's package-private fields, and reset clears them again.
 * ButterKnife.inject(this) in ListCardView.init reaches this class after the list_card_view layout
 * has been inflated, so the ids exist when the lookup runs.
 */
package me.welretor.ui.cards;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;

// Generated code from Butter Knife. Do not modify!
public class ListCardView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final me.welretor.ui.cards.ListCardView target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the source, and the field description names
    // the field in that error.
    view = finder.findRequiredView(source, R.id.list_card_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_card_subtitle, "field 'mSubtitle'");
    target.mSubtitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_card_view_all, "field 'mViewAll'");
    target.mViewAll = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_card_list_container, "field 'mListContainer'");
    target.mListContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.list_card_header, "field 'mListCardHeader'");
    target.mListCardHeader = (RelativeLayout) view;
  }

  /**
   * Nulling the fields drops the card's references to the bound views.
   */
  public static void reset(me.welretor.ui.cards.ListCardView target) {
    target.mTitle = null;
    target.mSubtitle = null;
    target.mViewAll = null;
    target.mListContainer = null;
    target.mListCardHeader = null;
  }
}
