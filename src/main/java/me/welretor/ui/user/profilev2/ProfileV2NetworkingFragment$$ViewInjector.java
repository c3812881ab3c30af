/*
 * Binds the networking fragment's four fields to views found by resource id in the inflated
 * layout, and reset clears them. findRequiredView throws when an id is absent, and the field name
 * passed in is used in that error message.
 */
package me.welretor.ui.user.profilev2;

import android.view.View;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.ui.cards.NoFollowersCard;
import me.welretor.ui.cards.PeopleCard;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;

// Generated code from Butter Knife. Do not modify!
public class ProfileV2NetworkingFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final ProfileV2NetworkingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_v2_networking_scrollview, "field 'mObservableScrollView'");
    target.mObservableScrollView = (ObservableScrollView) view;
    view = finder.findRequiredView(source, R.id.profile_following_card, "field 'mFollowingCard'");
    target.mFollowingCard = (PeopleCard) view;
    view = finder.findRequiredView(source, R.id.profile_followers_card, "field 'mFollowersCard'");
    target.mFollowersCard = (PeopleCard) view;
    view = finder.findRequiredView(source, R.id.profile_no_followers_card, "field 'mNoFollowersCard'");
    target.mNoFollowersCard = (NoFollowersCard) view;
  }

  /**
   * Clears exactly the fields that inject sets.
   */
  public static void reset(ProfileV2NetworkingFragment target) {
    target.mObservableScrollView = null;
    target.mFollowingCard = null;
    target.mFollowersCard = null;
    target.mNoFollowersCard = null;
  }
}
