/*
 * Binds the five view fields of the exhibitor details fragment to views found by id under a given
 * source, and clears them again. inject needs the layout to exist already, because every lookup is
 * a required one. reset nulls the same fields so that the fragment no longer holds those views.
 */
package me.welretor.ui.exhibitor.details;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.ui.cards.RatingCardView;

public class ExhibitorDetailsFragment$$ViewInjector {
  /**
   * Each lookup passes a description of the field for the finder to report if the view is missing.
   * Each result is then cast to the field's declared type, so a layout id that points at a
   * different view class fails here with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.exhibitor_profile_about_card, "field 'mExhibitorProfileAboutCard'");
    target.mExhibitorProfileAboutCard = (me.welretor.ui.exhibitor.details.ExhibitorProfileAboutCard) view;
    view = finder.findRequiredView(source, R.id.exhibitor_profile_contact_card, "field 'mContactCard'");
    target.mContactCard = (me.welretor.ui.exhibitor.details.ExhibitorContactCard) view;
    view = finder.findRequiredView(source, R.id.exhibitor_details_coordinator_layout, "field 'mCoordinatorLayout'");
    target.mCoordinatorLayout = (CoordinatorLayout) view;
    view = finder.findRequiredView(source, R.id.exhibitor_header_layout, "field 'mExhibitorDetailsHeaderView'");
    target.mExhibitorDetailsHeaderView = (me.welretor.ui.exhibitor.details.ExhibitorDetailsHeaderView) view;
    view = finder.findRequiredView(source, R.id.exhibitor_profile_rating_card, "field 'mRatingCard'");
    target.mRatingCard = (RatingCardView) view;
  }

  /**
   * Sets back to null every field that inject fills, so the two lists of fields must stay in step.
   */
  public static void reset(me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment target) {
    target.mExhibitorProfileAboutCard = null;
    target.mContactCard = null;
    target.mCoordinatorLayout = null;
    target.mExhibitorDetailsHeaderView = null;
    target.mRatingCard = null;
  }
}
