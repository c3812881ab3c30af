/*
 * Acts as the collapsing header of the exhibitor details screen. It picks one of two looks from
 * the model's image url and swaps the action bar background as the user scrolls. onFinishInflate
 * binds the child views, builds a brand color drawable and a gradient drawable, and registers the
 * view for offset changes. setData stores the model and fetches the action bar, and offset
 * handling does nothing until it has run. Near the collapsed height the bar shows the brand color
 * with the exhibitor name as collapsed title, otherwise the gradient with no title, and state
 * records which look was last applied.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorDetailsHeaderView extends AppBarLayout implements AppBarLayout.OnOffsetChangedListener {

    public static final int EXPANDED = 1;
    public static final int COLLAPSED = 2;
    public static final int SCRIM = 4;
    public static final int NO_SCRIM = 5;

    @InjectView(R.id.exhibitor_logo_imageView)
    ImageView mExhibitorLogoView;

    @InjectView(R.id.exhibitor_details_title)
    TextView mTitleTextView;

    @InjectView(R.id.exhibitor_collapsing_layout)
    CollapsingToolbarLayout mCollapsingToolbarLayout;

    /**
     * Starts at 0, which is none of the State values, so the first offset callback always applies
     * one of the two looks.
     */
    @State
    private int state;
    private Context mContext;
    private ActionBar mActionBar;
    private ExhibitorDetailsViewModel mExhibitorDetailsViewModel;
    private int mPrimaryColor;
    private Drawable mBrandActionBarDrawable;
    private Drawable mGradientActionBarDrawable;
    private boolean mHasBeenTracked = false;

    @IntDef({EXPANDED, COLLAPSED, SCRIM, NO_SCRIM})
    public @interface State{}

    public ExhibitorDetailsHeaderView(Context context) {
        this(context, null);
    }

    public ExhibitorDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setData(@NonNull ExhibitorDetailsViewModel exhibitorDetailsViewModel) {
        mExhibitorDetailsViewModel = exhibitorDetailsViewModel;
        // The view's context must be a ContextWrapper whose base context is an AppCompatActivity;
        // any other context chain throws a ClassCastException here.
        mActionBar = ((AppCompatActivity)((ContextWrapper) mContext).getBaseContext()).getSupportActionBar();
        if (StringUtils.isBlank(mExhibitorDetailsViewModel.imageUrl)) {
            headerNoImage();
        } else {
            headerWithImage();
        }
        trackImpression();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (mExhibitorDetailsViewModel != null) {
            // verticalOffset is zero when the bar is fully expanded and grows negative as it
            // collapses, so height plus offset is the visible height. Example: a height of 600 and
            // a minimum of 112 give a threshold of 224, which is crossed once the offset drops
            // below -376.
            if (mCollapsingToolbarLayout.getHeight() + verticalOffset < 2 * ViewCompat.getMinimumHeight(mCollapsingToolbarLayout)) {
                // The look switches only on the first callback past the threshold; later callbacks
                // on the same side just store the state again.
                if(state!=SCRIM) {
                    setBrandedActionBar();
                    mCollapsingToolbarLayout.setTitle(mExhibitorDetailsViewModel.name);
                }
                state = SCRIM;
            } else {
                if(state!=NO_SCRIM){
                    setGradientActionBar();
                    mCollapsingToolbarLayout.setTitle(null);
                }
                state = NO_SCRIM;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in onFinishInflate, so the bar keeps no reference to this
        // view after it leaves the window.
        removeOnOffsetChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.inject(this);
        mCollapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.Title_Collapsed);

        // The color and both drawables are built once at inflation and reused on every scroll
        // switch instead of being rebuilt.
        mPrimaryColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(mContext), R.color.action_bar_background , mContext);
        mBrandActionBarDrawable = new ColorDrawable(mPrimaryColor);
        mGradientActionBarDrawable = ContextCompat.getDrawable(mContext, R.drawable.exhibitor_toolbar_gradient);

        addOnOffsetChangedListener(this);
    }

    private void headerWithImage() {
        setGradientActionBar();
        // With an image, the bar starts on the gradient over a white background, and the brand
        // color shows only as the content scrim while collapsing.
        mCollapsingToolbarLayout.setContentScrimColor(mPrimaryColor);
        mCollapsingToolbarLayout.setBackgroundColor(getResources().getColor(R.color.white));
        // Picasso loads the logo asynchronously and scales it with centerInside to fit within the
        // requested size.
        Picasso.with(mContext).load(mExhibitorDetailsViewModel.imageUrl).resize(mExhibitorLogoView.getHeight(), mExhibitorLogoView.getWidth()).centerInside().into(mExhibitorLogoView);
        mTitleTextView.setText(mExhibitorDetailsViewModel.name);
        mTitleTextView.setTextAppearance(mContext, R.style.Title_Expanded_Image);
    }

    private void headerNoImage() {
        setBrandedActionBar();
        mExhibitorLogoView.setVisibility(GONE);
        mCollapsingToolbarLayout.setBackgroundColor(mPrimaryColor);
        mTitleTextView.setText(mExhibitorDetailsViewModel.name);
        mTitleTextView.setTextAppearance(mContext, R.style.Title_Expanded_NoImage);

        // Without an image, the header height is set to a fixed dimension. This needs the parent
        // to be a CoordinatorLayout, or the cast fails.
        CoordinatorLayout.LayoutParams parentLP =  (CoordinatorLayout.LayoutParams)getLayoutParams();
        parentLP.height = (int)getResources().getDimension(R.dimen.exhibitor_details_header_min_height_no_image) ;
    }

    private void setBrandedActionBar() {
        mActionBar.setBackgroundDrawable(mBrandActionBarDrawable);
    }

    private void setGradientActionBar() {
        // The gradient is applied only when the model has an image. For a header without one,
        // scrolling back past the threshold therefore leaves the branded background in place.
        if (mExhibitorDetailsViewModel != null && StringUtils.isNotBlank(mExhibitorDetailsViewModel.imageUrl)) {
            mActionBar.setBackgroundDrawable(mGradientActionBarDrawable);
        }
    }

    private void trackImpression() {
        // Records at most one impression per view instance, on the first setData, along with
        // whether an image was present.
        if (mExhibitorDetailsViewModel != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("exhibitorProfileLogo")
                    .addMetadata("ItemId", mExhibitorDetailsViewModel.itemId)
                    .addMetadata("Image", StringUtils.isNotBlank(mExhibitorDetailsViewModel.imageUrl))
                    .track();
        }
    }
}
