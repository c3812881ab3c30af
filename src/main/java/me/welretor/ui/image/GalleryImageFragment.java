/*
 * Shows one image full screen with pinch-zoom and a bottom overlay of feed-item details, like and
 * comment buttons, all taken from the image URL and serialized ActivityFeedItem in the host
 * activity's intent. Picasso loads the image into the view, and its success callback attaches a
 * PhotoViewAttacher, plays the zoom-in and hides the spinner. After that, a tap toggles the
 * overlay and any pan or zoom hides it. A like click queues a CheckinLikerJob, and because the
 * fragment is on EventBus from onCreate to onDestroy, job status events refresh the like icon from
 * the user cache. The comment text and comment button both open the check-in comments screen with
 * different options.
 */
package me.welretor.ui.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinLikerJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.views.ButtonProgressBarView;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryImageFragment extends BaseFragment {
	/**
	 * Intent extra keys read by onCreateView from the host activity's intent and written by
	 * GalleryImageFragmentActivity.createIntent.
	 */
	public static final String IMAGE_URL_KEY = "imageurl";
	public static final String ACTIVITY_FEED_ITEM_KEY = "activityfeeditem";

	@Inject
	ApiJobManager mApiJobManager;

	private Context mContext;
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	/**
	 * Stays false until the zoom animation starts, so matrix changes before that do not hide the
	 * overlay.
	 */
	private boolean mImageLoadingFinished = false;
	/**
	 * Last rect reported by the matrix listener; null until the first callback, then overwritten
	 * in place so only a real change to the image bounds counts.
	 */
	private RectF mPreviousRectF = null;

	private View mBottomOverlayContainer;
	private ProgressBar mProgressView;
	private CircularPersonView mUserImage;
	private TextView mActivityItemTitleTextView;
	private TextView mActivityItemSubtitleView;
	private TextView mDateText;
	private TextView mCommentText;
	private ImageButton mCommentButton;
	private ButtonProgressBarView mLikeButton;
	
	private Drawable mLikeButtonInactive;
	private Drawable mLikeButtonActive;

	private Animation mZoomAnimation;
	private Animation mSlideUpAnimation;
	private Animation mSlideDownAnimation;
	private ActivityFeedItem mActivityFeedItem;
	
	/**
	 * By the greenrobot naming rule this runs on the main thread; it refreshes the icon for any
	 * CheckinLikerJob event, not just ones for this item, and skips detached fragments.
	 */
	public void onEventMainThread( JobStatusEvent jobEvent ){
		if( !isAdded() )
			return;
		
		if( jobEvent.mJob instanceof CheckinLikerJob ){
			updateLikeButtonState();
		} 
	}

	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// Injection must happen before any like click, because performLike uses mApiJobManager.
		WelreTorApplication.getInstance().inject( this );
		EventBus.getDefault().register( this );
	}

	@Override
	public void onAttach( Activity activity ){
		super.onAttach( activity );
		// Kept for animation loading, drawable tinting, Picasso and starting the comments
		// activity.
		mContext = activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		View v = inflater.inflate( R.layout.gallery_image_fragment, container, false );

		mUserImage = (CircularPersonView) v.findViewById( R.id.activity_info_userImg );

		mZoomAnimation = AnimationUtils.loadAnimation( mContext, R.anim.gallery_fade_in );
		mZoomAnimation.setAnimationListener( new Animation.AnimationListener(){

			@Override
			public void onAnimationStart( Animation animation ){
				// Once the zoom in animation starts, begin reacting to matrix changes.
				mImageLoadingFinished = true;
			}

			@Override
			public void onAnimationRepeat( Animation animation ){}

			@Override
			public void onAnimationEnd( Animation animation ){}
		} );

		mSlideUpAnimation = AnimationUtils.loadAnimation( mContext, R.anim.slide_in_from_bottom_fast );
		mSlideDownAnimation = AnimationUtils.loadAnimation( mContext, R.anim.slide_out_to_bottom );

		mImageView = (ImageView) v.findViewById( R.id.gallery_image_view );
		mProgressView = (ProgressBar) v.findViewById( R.id.gallery_progress_bar );
		mBottomOverlayContainer = v.findViewById( R.id.gallery_image_bottom_overlay );
		mLikeButton = (ButtonProgressBarView) v.findViewById( R.id.gallery_image_like_button_progress );
		mCommentButton = (ImageButton) v.findViewById( R.id.gallery_image_comment_button );

		mActivityItemTitleTextView = (TextView) v.findViewById( R.id.activity_info_user_name_txt );
		mActivityItemSubtitleView = (TextView) v.findViewById( R.id.activity_info_subtitle );
		mDateText = (TextView) v.findViewById( R.id.activity_info_timestamp );
		mCommentText = (TextView) v.findViewById( R.id.gallery_image_comment );

		// Prep up the data
		String imageUrl = getActivity().getIntent().getStringExtra( IMAGE_URL_KEY );
		mActivityFeedItem = (ActivityFeedItem) getActivity().getIntent().getSerializableExtra( ACTIVITY_FEED_ITEM_KEY );
		// Tinted once here; getLikeButtonResId only chooses between these two drawables.
		mLikeButtonInactive = UIUtils.colorImageDrawablesAndMutate( R.drawable.like, mContext, getResources().getColor( R.color.overlay_icon_color ) );
		mLikeButtonActive = UIUtils.colorImageDrawablesAndMutate( R.drawable.liked, mContext, getResources().getColor( R.color.overlay_text_color ) );

		// A missing or blank URL toasts and finishes the activity, but the rest of this method
		// still binds the views on this pass.
		if( StringUtils.isNotBlank( imageUrl ) ){
			loadImage( imageUrl );
		} else {
			showErrorAndClose();
		}

		mCommentText.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v ){
				// Opens the comments scrolled to the first comment, without the dialog or
				// keyboard; the comment button asks for the reverse.
				openDetailedCheckinView( false, false, true );
			}
		} );

		// Bind the activity feed item data
		// Contributor data and picture
		mUserImage.setUserData( mActivityFeedItem.getSource(), 1, getViewTrackerConstant() );
		mActivityItemTitleTextView.setText( mActivityFeedItem.getSource().createFullUserNameString() );
		mActivityItemTitleTextView.setTextColor( getResources().getColor( R.color.overlay_text_color ) );

		// AT text based on the target
		if( mActivityFeedItem.getTarget() != null ){
			mActivityItemSubtitleView.setText( getString( R.string.activity_feed_at_item, mActivityFeedItem.getTarget().getName() ) );
			mActivityItemSubtitleView.setTextColor( getResources().getColor( R.color.overlay_text_color ) );
			mActivityItemSubtitleView.setMovementMethod( LinkMovementMethod.getInstance() );
		}

		// timestamp
		mDateText.setText( DateUtils.getDisplayTimeForActivityFeed( mActivityFeedItem.getCreated() ) );
		mDateText.setTextColor( getResources().getColor( R.color.overlay_text_color ) );

		// notes
		mCommentText.setText( mActivityFeedItem.getNotes() );

		initLikeButton();
		initCommentButton();

		return v;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		EventBus.getDefault().unregister( this );
	}

	private void loadImage( String url ){
		// fit() waits for the view's measured size and centerInside keeps the whole image visible;
		// the result goes to imageLoadedCallback.
		Picasso.with( mContext ).load( url ).fit().centerInside().into( mImageView, imageLoadedCallback );
	}

	private Callback imageLoadedCallback = new Callback(){

		@Override
		public void onSuccess(){
			// if no attacher set up yet, create it
			if( mAttacher != null ){
				mAttacher.update();
			} else {
				mAttacher = new PhotoViewAttacher( mImageView );
				mAttacher.setMaximumScale( 5 );
				mAttacher.setOnPhotoTapListener( new PhotoViewAttacher.OnPhotoTapListener(){

					@Override
					public void onPhotoTap( View view, float x, float y ){
						// The action bar's visibility is used as the overlay state, so a tap hides
						// everything when it is shown and shows everything when it is hidden.
						if( getFlockActionBar().isShowing() )
							hideOverlay();
						else {
							showOverlay();
						}

					}
				} );
				mAttacher.setOnMatrixChangeListener( new PhotoViewAttacher.OnMatrixChangedListener(){

					@Override
					public void onMatrixChanged( RectF rect ){
						// RectF.equals(null) is false, so the first change after loading counts;
						// later ones must differ from the last rect, and the overlay is hidden
						// only if it is showing.
						if( mImageLoadingFinished && !rect.equals( mPreviousRectF ) && isAdded() ){
							if( getFlockActionBar().isShowing() ){
								hideOverlay();
							}

						}

						if( mPreviousRectF == null ){
							mPreviousRectF = new RectF();
						}
						mPreviousRectF.set( rect );
					}
				} );

				// Starting this animation is what sets mImageLoadingFinished, enabling the matrix
				// listener above.
				mImageView.startAnimation( mZoomAnimation );
				mProgressView.setVisibility( View.GONE );
			}
		}

		@Override
		public void onError(){
			showErrorAndClose();
		}
	};

	private void showErrorAndClose(){
		// Once detached, getActivity() is null, so there is neither a toast nor an activity to
		// finish.
		if( !isAdded() )
			return;

		Toast.makeText( mContext, R.string.error_loading_image, Toast.LENGTH_LONG ).show();
		if( isAdded() ){
			getActivity().finish();
		}
	}

	/**
	 * Shows the bottom overlay, action bar and system bars together.
	 */
	private void showOverlay(){
		mBottomOverlayContainer.setVisibility( View.VISIBLE );
		mBottomOverlayContainer.startAnimation( mSlideUpAnimation );
		getFlockActionBar().show();
		mImageView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
	}

	/**
	 * The reverse of showOverlay; LOW_PROFILE dims the system bars instead of removing them.
	 */
	private void hideOverlay(){
		getFlockActionBar().hide();
		mImageView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
		mBottomOverlayContainer.startAnimation( mSlideDownAnimation );
		mBottomOverlayContainer.setVisibility( View.INVISIBLE );
	}

	private void initLikeButton(){
		mLikeButton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v ){
				// Clicks are ignored while the button reports itself as not clickable.
				if( mLikeButton.isClickable() ){
					performLike();
				}

			}
		} );
		// Sets the icon from the cached like state before any job event arrives.
		updateLikeButtonState();
	}

	private void initCommentButton(){
		mCommentButton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v ){
				openDetailedCheckinView( true, true, false );
			}
		} );
	}

	private void updateLikeButtonState(){
		
		// Rebuilds the button with the active or inactive drawable from the cache and makes it
		// visible.
		mLikeButton.createImageViewButton(getLikeButtonResId(), null);
		mLikeButton.showButton();
	}

	private void openDetailedCheckinView( boolean isCommentDialogOpen, boolean showKeyboard, boolean scrollToFirstComment ){
		Intent i = CheckinCommentsFragmentActivity.createIntent( mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(), mActivityFeedItem.getActivityGroupId(), isCommentDialogOpen, showKeyboard, scrollToFirstComment );
		// CLEAR_TOP with SINGLE_TOP makes an existing comments activity in the task take this
		// intent instead of a new copy being stacked on it.
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		mContext.startActivity( i );
	}

	private void performLike(){
		// Runs in the background; its status events reach onEventMainThread, which re-reads the
		// like state from UserContextCacheImpl.
		mApiJobManager.addJobInBackground( new CheckinLikerJob( mActivityFeedItem ) );
	}
	
	private Drawable getLikeButtonResId() {
		// The cache, not the feed item, decides the state, so the icon follows likes made in this
		// session.
		boolean isLiked = UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem);
		return isLiked ? mLikeButtonActive : mLikeButtonInactive;
	}
}
