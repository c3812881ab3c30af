/*
 * Shows a person as a round avatar: a Picasso-loaded photo drawn through CircularDrawable when a
 * usable image URL exists, otherwise initials on a circular text background. Data setters store
 * URL, initials, user id and type and call updateViews, which picks image or text and, when a user
 * id is present, installs a click listener that opens the profile or details screen and records
 * metrics. Styled attributes set border width, resize mode, initials size and color. URLs that
 * once failed are kept in a static list and skipped from then on.
 */
package me.welretor.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.grantland.widget.AutofitHelper;

import org.apache.commons.lang3.StringUtils;

public class CircularPersonView extends FrameLayout {
    private static final int BORDER_WIDTH_DEFAULT = 0;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ATTENDEE = 1;
    public static final int TYPE_SPEAKER = 2;
    public static final int TYPE_GENERIC = 3;
    /**
     * Shared by all instances for the life of the process; a URL is added on each failed load.
     */
    private static List<String> mErrorUrls = new ArrayList<>();
    @InjectView(R.id.circular_person_view_image)
    ImageView mImage;
    @InjectView(R.id.circular_person_view_initials)
    TextView mText;
    private String mTrackerViewSet;
    private int mBorderWidth;
    private MetricBuilder mMetricBuilder;
    private String mUserId;
    private String mInitials = "";
    private boolean mShouldHandleClicks = true;
    private int mUserType = TYPE_UNKNOWN;
    private int mContainerMinDimen = 0;
    /**
     * Kept as a field because Picasso holds targets weakly, so an inline target could be collected
     * before the bitmap arrives. The circle size comes from setContainerMinDimen or, while still
     * 0, the smaller side of the inflated root.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mText.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            if (mContainerMinDimen == 0) {
                mContainerMinDimen = Math.min(mRootView.getHeight(), mRootView.getWidth());
            }
            mImage.setImageDrawable(new CircularDrawable(bitmap, mBorderWidth, mContainerMinDimen));
            invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            mErrorUrls.add(mImageUrl);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };
    private String mImageUrl;
    private View mRootView;
    private boolean mShouldResize;
    private float mInitialsTextSize;
    private int mInitialsColor;

    public CircularPersonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
        setup();
    }

    public CircularPersonView(Context context) {
        this(context, null, 0);
    }

    public CircularPersonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout, binds the child views and shows the current data.
     */
    public void setup() {
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.circular_person_view, this, true);
        ButterKnife.inject(this);
        updateViews();
    }


    public void updateTextCircleBackgroundColor(int color) {
        // mutate gives this view its own drawable state, so the color change does not reach other
        // views using the same background resource.
        GradientDrawable drawable = (GradientDrawable) mText.getBackground().mutate();
        drawable.setColor(color);
        mText.setBackgroundDrawable(drawable);

        invalidate();
    }

    public void updateTextColor(int color) {
        mInitialsColor = color;
        mText.setTextColor(color);
        invalidate();
    }

    public void setContainerMinDimen(int minDimen) {
        this.mContainerMinDimen = minDimen;
    }

    /**
     * A null user is ignored and the previous data stays. A blank user id clears mUserId, so no
     * click listener is added.
     */
    public void setUserData(@Nullable User user, @userType int userType, @Nullable String trackerViewSet) {
        if (user != null) {
            this.mInitials = user.getInitials();
            this.mImageUrl = user.getImageUrl();
            this.mUserType = userType;
            this.mTrackerViewSet = trackerViewSet;

            if (StringUtils.isNotBlank(user.getUserId())) {
                this.mUserId = user.getUserId();
            } else {
                this.mUserId = null;
            }

            updateViews();
        }
    }

    public void setGenericData(@Nullable String imageUrl, @Nullable String name) {
        this.mImageUrl = imageUrl;
        this.mInitials = Utils.parseInitials(name);
        // TYPE_GENERIC matches no case in handleClick, so a click starts no activity.
        this.mUserType = TYPE_GENERIC;

        updateViews();
    }

    public void setDataSpecificString(@Nullable String initials) {
        this.mInitials = initials;
        updateViews();
    }

    public void setCustomMetric(MetricBuilder metricBuilder) {
        this.mMetricBuilder = metricBuilder;
    }

    public void setTrackerViewSet(String value) {
        this.mTrackerViewSet = value;
    }

    public void shouldHandleClicks(boolean bool) {
        this.mShouldHandleClicks = bool;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // An outside listener turns off built-in handling, so updateViews no longer installs its
        // own listener over it.
        this.mShouldHandleClicks = false;
    }

    /*******************************************************************************************************************
     * Setup
     ******************************************************************************************************************/

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = getTypedArray(context, attrs, R.styleable.CircularPersonView);

        if (a != null) {
            try {
                // Defaults: no border, resize on, text size 0 meaning the layout's size is kept,
                // and the initials_text_color resource.
                mBorderWidth = a.getDimensionPixelSize(R.styleable.CircularPersonView_circular_person_view_border_width, BORDER_WIDTH_DEFAULT);
                mShouldResize = a.getBoolean(R.styleable.CircularPersonView_resize, true);
                mInitialsTextSize = a.getDimension(R.styleable.CircularPersonView_initials_text_size, 0);
                mInitialsColor = a.getColor(R.styleable.CircularPersonView_initials_text_color, getResources().getColor(R.color.initials_text_color));
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                a.recycle();
            }
        }
    }

    private TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    private void updateViews() {
        // The image path needs a non-blank URL that is not a no-face image and has not failed
        // before; anything else shows initials.
        if (StringUtils.isNotBlank(mImageUrl) && !Utils.isUrlNoFaceImage(mImageUrl) && !mErrorUrls.contains(mImageUrl)) {
            showImage();
        } else {
            showText();
        }

        if (StringUtils.isNotBlank(mUserId) && mShouldHandleClicks) {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, so shouldHandleClicks(false) after the listener
                    // was set still stops it.
                    if (mShouldHandleClicks && StringUtils.isNotBlank(mUserId)) {
                        trackCustomMetric();
                        handleClick();
                    }
                }
            });
        }
    }

    private void handleClick() {
        Intent i = null;

        // Attendees open the profile screen and are tracked as profile taps; speakers open item
        // details; both use mUserId.
        switch (mUserType) {
            case TYPE_ATTENDEE:
                trackProfileViewTap();
                i = ProfileDisplayFragmentActivity.createProfileActivityIntent(mUserId, getContext());
                break;

            case TYPE_SPEAKER:
                i = ItemDetailsFragmentActivity.createItemDetailsIntent(mUserId, getContext());
                break;
        }

        if (null != i) {
            getContext().startActivity(i);
        }
    }

    private void showText() {
        mImage.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mText.setText(mInitials);

        mText.setTextColor(mInitialsColor);

        if (mInitialsTextSize > 0) {
            mText.setTextSize(mInitialsTextSize);
        }

        // AutofitHelper shrinks the initials to fit the circle.
        AutofitHelper.create(mText);

        GradientDrawable drawable = (GradientDrawable) mText.getBackground();
        drawable.setStroke(mBorderWidth, Color.WHITE);
        invalidate();
    }

    private void showImage() {
        // Initials show first and stay until the bitmap loads; if the load fails they remain.
        showText();


        if (!mShouldResize) {
            // The rewritten full-scale URL is stored back, so a failure records that form in the
            // error list.
            mImageUrl = Utils.formatFullScaleImageSizeUrl(mImageUrl, getContext());
        }


        RequestCreator creator = Picasso.with(getContext()).load(mImageUrl);

        if (mShouldResize) {
            // Both sides use generic_list_image_width, giving a square center crop.
            creator.resizeDimen(R.dimen.generic_list_image_width, R.dimen.generic_list_image_width).centerCrop();
        } else {
            creator.transform(new CropSquareTransformation());
        }

        creator.into(mTarget);
    }

    /*******************************************************************************************************************
     * Analytics
     ******************************************************************************************************************/

    private void trackCustomMetric() {

        if (mMetricBuilder != null) {
            mMetricBuilder.track();
        }
    }

    private void trackProfileViewTap() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("profileButton")
                .addMetadata("View", mTrackerViewSet)
                .addMetadata("UserId", mUserId)
                .track();
    }

    public @interface userType {
    }

    /*******************************************************************************************************************
     * Picasso Transforms
     ******************************************************************************************************************/

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Takes the largest centered square: a 400x300 bitmap gives size 300, x 50, y 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects the source to be recycled when a different bitmap is returned;
            // createBitmap may return the source itself when no crop is needed, and that one is
            // kept.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Cache key Picasso uses to keep this transformation's results apart from other
            // images.
            return "square()";
        }
    }
}
