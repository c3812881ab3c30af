/*
 * Picks and configures the single contextual action button on a session detail screen from where
 * the current time falls relative to the session's start and end. setupContextualButton hides the
 * button, chooses one of four ContextualButtonInterface strategies (bookmark before, check-in
 * during, survey or rating after), then asks that strategy for the label and click listener and
 * shows the button. Per-user state such as favorites, showups and ratings is read from the
 * UserContextCacheImpl singleton, and feature switches come from cloud config. The host learns of
 * clicks through ContextualButtonClickCallback.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.model.Showup;
import me.welretor.model.Survey;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.dialog.RatingDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.ColoredButton;

public class ContextualButtonManager{

	/**
	 * The before-window ends this many minutes before start: for a session starting at 10:00,
	 * check-in is offered from 09:30 onward.
	 */
	private static final int SHOW_CHECKIN_MINUTES_BEFORE_SESSION_BEGIN = 30;
	/**
	 * The after-window opens this many minutes before the end: for a session ending at 11:00,
	 * survey or rating is offered after 10:55.
	 */
	private static final int SHOW_SURVEY_MINUTES_BEFORE_SESSION_END = 5;

	/**
	 * Filled by the inject call in the constructor, so it is usable only after construction
	 * completes.
	 */
	@Inject ApiJobManager mApiJobManager;

	private Context mContext;
	private ColoredButton mContextualButton;
	private ContextualButtonClickCallback mCallback;
	private int mButtonColor;

	/**
	 * Sent as the "View" metadata on tracked bookmark and check-in metrics; stays null unless
	 * setViewTracking is called.
	 */
	private String mViewName;

	/**
	 * For pre event functionality:
	 * Bookmark action for bookmarking the session.
	 * After that action is taken, the text changes to allow
	 * for undoing the bookmark
	 */
	private ContextualButtonInterface beforeContextualButton = new ContextualButtonInterface(){

		@Override
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken){
			return new OnClickListener(){

				@Override
				public void onClick(View v){
					// bookmark the item
					Item item = agendaDTO.getItem();
					// The same BookMarkerJob is queued whether the label reads add or remove; only
					// the button text depends on actionHasBeenTaken.
					mApiJobManager.addJobInBackground(new BookMarkerJob(item));
					mCallback.afterContextualButtonClicked();

					// The ToggledTo value is read from the favorite cache at click time, after the
					// job has only been queued in the background.
					trackBookmarkAction(item.getId());
				}
			};
		}

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken){
			if(actionHasBeenTaken){
				return mContext.getResources().getString(R.string.details_remove_from_my_schedule);
			} else{
				return mContext.getResources().getString(R.string.details_add_to_my_schedule);
			}
		}
	};

	/**
	 * For during event functionality:
	 * Checkin action for checking in to a session.
	 * After that action is taken, the text changes to allow for
	 * posting an update about the session.
	 */
	private ContextualButtonInterface duringContextualButton = new ContextualButtonInterface(){

		@Override
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken){
			return new OnClickListener(){

				@Override
				public void onClick(View v){
					// The loading state is shown first because postShowup completes
					// asynchronously; its response handler calls afterContextualButtonClicked
					// again, so the host is notified once here and once more when the server
					// responds.
					mCallback.showContextualButtonLoading();
					if(actionHasBeenTaken){
						// launch update activity
						postShowup(agendaDTO.getItem());
						// Both branches post a showup; a user who already checked in also gets the
						// update screen opened.
						Intent intent = UpdateFragmentActivity.createIntent(mContext, agendaDTO.getItem());
						mContext.startActivity(intent);
					} else{
						// post the showup
						postShowup(agendaDTO.getItem());
					}
					mCallback.afterContextualButtonClicked();

					trackCheckinMetric(agendaDTO.getItem().getId());
				}
			};
		}

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken){
			if(actionHasBeenTaken){
				return mContext.getResources().getString(R.string.post_an_update);
			} else{
				return mContext.getResources().getString(R.string.check_in_here);
			}
		}
	};

	/**
	 * For after event functionality:
	 * Opens the survey list for the session.
	 * Used when there is a survey the user has not completed yet.
	 */
	private ContextualButtonInterface afterSurveyContextualButton = new ContextualButtonInterface(){

		@Override
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken){
			return new OnClickListener(){

				@Override
				public void onClick(View v){
					// Opens the survey list for this item; the host callback is not invoked on
					// this click.
					Intent intent = SurveyListFragmentActivity.createIntent(mContext, agendaDTO.getItem().getId());
					mContext.startActivity(intent);
				}
			};
		}

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken){
			if(actionHasBeenTaken){
				return mContext.getResources().getString(R.string.survey_complete);
			} else{
				return mContext.getResources().getString(R.string.take_survey);
			}
		}
	};


	/**
	 * For after event functionality:
	 * Opens the rating dialog for the session.
	 * Once rated, the text shows the rating given.
	 */
	private ContextualButtonInterface afterRatingContextualButton = new ContextualButtonInterface(){

		@Override
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken){
			return new OnClickListener(){

				@Override
				public void onClick(View v){
					// Both branches open the same dialog, so a user who already rated can rate
					// again.
					if(actionHasBeenTaken){
						launchRatingDialog(agendaDTO);
					} else{
						launchRatingDialog(agendaDTO);
					}
					// Runs as soon as the dialog is shown, not after a rating is submitted.
					mCallback.afterContextualButtonClicked();
				}
			};
		}

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken){

			String buttonName = mContext.getResources().getString(R.string.rate_and_review);

			if(actionHasBeenTaken){
				ItemRating rating = UserContextCacheImpl.getInstance().getRating(agendaDTO.getItem().getId());
				// Only ratings 1 to 5 produce star text, e.g. a rating of 4 selects the plural
				// form for quantity 4 and formats 4 into it; a missing rating or one outside the
				// range falls back to the thanks text.
				if(rating != null && rating.getRating() > 0 && rating.getRating() <= 5){

					int numRating = rating.getRating();
					buttonName = mContext.getResources().getQuantityString(R.plurals.you_rated_this_n_stars,
							numRating,
							numRating);
				} else{
					buttonName = mContext.getResources().getString(R.string.thanks_for_rating);
				}
			}

			return buttonName;
		}
	};

	/**
	 * Implemented by the host screen so it can react to clicks and show progress while a check-in
	 * is posted.
	 */
	public interface ContextualButtonClickCallback{
		void afterContextualButtonClicked();

		void showContextualButtonLoading();
	}

	/**
	 * One strategy per time window, each producing the label and click behaviour from the agenda
	 * and whether the user already acted.
	 */
	public interface ContextualButtonInterface{
		OnClickListener getOnClickListener(AgendaDTO agendaDTO, boolean actionHasBeenTaken);

		String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken);
	}

	/**
	 * The primary color is resolved once here and reused for every later setupContextualButton
	 * call.
	 */
	public ContextualButtonManager(ColoredButton contextualButton, Context context, ContextualButtonClickCallback callback){
		WelreTorApplication.getInstance().inject(this);
		mContext = context;
		mCallback = callback;
		mButtonColor = UIUtils.getPrimaryColor(context);
		mContextualButton = contextualButton;

	}

	public String getViewTracking(){
		return mViewName;
	}

	public void setViewTracking(String viewName){
		mViewName = viewName;
	}

	public void setupContextualButton(AgendaDTO agendaDTO){
		boolean actionHasBeenTaken = false;
		ContextualButtonInterface button = null;


		//make sure the button is initially hidden
		mContextualButton.setVisibility(View.GONE);

		if(agendaDTO != null){

			Date startDate = agendaDTO.getItem().getStartDate();
			Date endDate = agendaDTO.getItem().getEndDate();
			Date currentDate = new Date();
			// Order matters: the before test runs first, then after, and anything else is during.
			// For a 10:00 to 11:00 session, 09:20 is before, 09:45 is during, and 10:56 is after.
			if(isBeforeEvent(startDate, currentDate)){
				// show the my agenda functionality
				actionHasBeenTaken = UserContextCacheImpl.getInstance().isFavorite(agendaDTO.getItem().getId());
				if(isMyAgendaEnabled()){
					button = beforeContextualButton;
				}
			} else if(isAfterEvent(endDate, currentDate)){
				//show either the survey button or the rating button
				boolean hasSurveyToTake = false;

				List<Survey> surveys = agendaDTO.getSurveys();
				// A null survey list counts as no surveys; any survey not yet completed by the
				// user takes priority over rating.
				if(surveys != null){
					for(Survey survey : surveys){
						if(!survey.isCompletedByCurrentUser()){
							hasSurveyToTake = true;
							break;
						}
					}
				}

				if(hasSurveyToTake){
					// The survey strategy is always shown with the take-survey label here.
					actionHasBeenTaken = false;
					button = afterSurveyContextualButton;
				} else if(isRatingsEnabled()){
					// If ratings are switched off and every survey is complete, no button is set
					// and it stays hidden.
					actionHasBeenTaken = UserContextCacheImpl.getInstance().hasRated(agendaDTO.getItem().getId());
					button = afterRatingContextualButton;
				}
			} else{
				//show the checkin functionality
				actionHasBeenTaken = hasUserShownUp(agendaDTO);
				button = duringContextualButton;
			}
		}


		if(button != null){
			//set button values
			mContextualButton.setVisibility(View.VISIBLE);
			mContextualButton.setData(button.getButtonText(agendaDTO, actionHasBeenTaken),
					mButtonColor,
					button.getOnClickListener(agendaDTO, actionHasBeenTaken));
		}
	}


	/**
	 * True only strictly before start minus 30 minutes; at exactly 09:30 for a 10:00 start this
	 * returns false and the during window applies.
	 */
	public boolean isBeforeEvent(Date startDate, Date currentDate){
		Calendar eventTimeWithBuffer = Calendar.getInstance();

		eventTimeWithBuffer.setTime(startDate);
		eventTimeWithBuffer.add(Calendar.MINUTE, -SHOW_CHECKIN_MINUTES_BEFORE_SESSION_BEGIN);
		startDate = eventTimeWithBuffer.getTime();

		return currentDate.before(startDate);
	}


	/**
	 * True only strictly after end minus 5 minutes, so the during window ends 5 minutes early.
	 */
	public boolean isAfterEvent(Date endDate, Date currentDate){
		Calendar eventTimeWithBuffer = Calendar.getInstance();

		eventTimeWithBuffer.setTime(endDate);
		eventTimeWithBuffer.add(Calendar.MINUTE, -SHOW_SURVEY_MINUTES_BEFORE_SESSION_END);
		endDate = eventTimeWithBuffer.getTime();

		return currentDate.after(endDate);
	}

	private void trackBookmarkAction(String itemId){

		MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("bookmarkButton")
				.addMetadata("View", getViewTracking())
				.addMetadata("ItemId", itemId)
				.addMetadata("Type", "item")
				.addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(itemId) ? "off" : "on")
				.track();
	}

	private boolean hasUserShownUp(AgendaDTO agendaDTO){
		return UserContextCacheImpl.getInstance().hasShownupForItem(agendaDTO.getItem().getId());

	}

	private void launchRatingDialog(AgendaDTO agendaDto){

		// The context passed to the constructor must be a FragmentActivity here, otherwise this
		// cast throws ClassCastException.
		FragmentActivity activity = (FragmentActivity) mContext;
		RatingDialogFragment ratingDialog = RatingDialogFragment.createInstance(agendaDto.getItem());
		ratingDialog.show(activity.getSupportFragmentManager(), "RatingDialogFragment");

	}

	private void postShowup(final Item item){
		// When handleResponse runs, the showup is stored in the local cache so the next setup
		// shows the post-an-update label, and the host is notified.
		ServerApi.createShowup(item.getId(), new NetworkRequestCallBack<Showup>(){
			@Override
			protected void handleResponse(ApiResponse<Showup> response){
				UserContextCacheImpl.getInstance().storeShowup(item.getId());
				mCallback.afterContextualButtonClicked();
			}
		});
	}

	private void trackCheckinMetric(String itemId){
		MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("checkinButton")
				.addMetadata("ItemId", itemId)
				.addMetadata("View", getViewTracking())
				.track();
	}

	private boolean isMyAgendaEnabled(){
		return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_MY_AGENDA, true);
	}

	private boolean isRatingsEnabled(){
		return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true);
	}
}
