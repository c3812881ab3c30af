/*
 * Renders an exhibitor's "about" card: the constructors share init, which inflates the layout,
 * binds views, tints the buttons with the event's primary color and wires the click handlers.
 * setData stores the view model and calls updateViews, which picks what to show for the request
 * buttons, category labels, booth button and description, and hides the whole card when none of
 * them applies. The request-information button sends or cancels a request through ServerApi, and
 * each success flips the model flag and calls updateViews again. Analytics record one impression
 * per card instance and one action per button press.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.Lead;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.itemlists.RequestInformationHelper;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorProfileAboutCard extends BaseCardView {

    @InjectView(R.id.exhibitor_profile_card_labels_view) CategoryLabelsLayout mLabelsLayout;
    @InjectView(R.id.exhibitor_profile_card_booth_button) Button mBoothButton;
    @InjectView(R.id.exhibitor_card_booth_button_divider) View mBoothButtonDivider;
    @InjectView(R.id.exhibitor_card_description_webview_divider) View mDescriptionDivider;
    @InjectView(R.id.exhibitor_profile_card_description_webview) ItemDetailsWebView mDescriptionWebView;
    @InjectView(R.id.exhibitor_profile_card_request_layout) LinearLayout mRequestLayout;
    @InjectView(R.id.exhibitor_profile_card_labels_view_divider) View mLabelsDivider;
    @InjectView(R.id.exhibitor_profile_card_request_information_button) Button mRequestInformationButton;
    @InjectView(R.id.exhibitor_profile_card_request_meeting_button) Button mRequestMeetingButton;

    @ColorInt private int mPrimaryColor;
    @ColorInt private int mDisabledColor;

    private Context mContext;
    /**
     * Read without a null check by updateViews and the should-show helpers, so setData must be
     * given a non-null model before any of them run.
     */
    private ExhibitorDetailsViewModel mData;
    /**
     * Keeps the impression metric to once per card, even though updateViews runs again after each
     * request succeeds.
     */
    private boolean mHasBeenTracked = false;
    /**
     * The layout's original label, saved so it can be put back after the "request sent" text has
     * replaced it.
     */
    private CharSequence mRequestInformationText;

    public ExhibitorProfileAboutCard(Context context) {
        super(context);
        init(context);
    }

    public ExhibitorProfileAboutCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExhibitorProfileAboutCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setData( ExhibitorDetailsViewModel data) {
        mData = data;
        updateViews();
    }

    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.card_exhibitor_profile_about, this);

        // library binds views
        ButterKnife.inject(this);
        // Captured right after binding, before updateViews can overwrite the text.
        mRequestInformationText = mRequestInformationButton.getText();

        // Set up sub views

        // Get event primary color
        mPrimaryColor = UIUtils.getPrimaryColor(mContext);
        mDisabledColor = mContext.getResources().getColor(R.color.scanned_lead_gray_color);

        // Request Information button
        mRequestInformationButton.setTextColor(mPrimaryColor);
        UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mPrimaryColor);
        mRequestInformationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    // The model flag, not the button label, picks between sending and cancelling.
                    if (!mData.hasRequestedInformation) {
                        sendInformationRequest();
                    } else {
                        cancelInformationRequest();
                    }
                }
                // Sits outside the null check, but the tracker checks mData itself, so nothing is
                // recorded without a model.
                trackExhibitorProfileButtonAction("requestInfo");
            }
        });

        // Request Meeting button
        mRequestMeetingButton.setTextColor(mPrimaryColor);
        UIUtils.updateTextViewDrawableTint(mRequestMeetingButton, mPrimaryColor);
        mRequestMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    mContext.startActivity(SendMessageFragmentActivity.createIntent(mContext, mData.itemId));
                    trackExhibitorProfileButtonAction("requestMeeting");
                }
            }
        });

        // Booth number button
        mBoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performViewOnMapsOperation();
                trackExhibitorProfileButtonAction("map");
            }
        });

        // set the background color to match card
        mDescriptionWebView.loadCardBackgroundColor();
    }

    private void updateViews() {
        boolean shouldShow = false;

        // INVISIBLE rather than GONE keeps the button's space in the request row when only one of
        // the two actions applies.
        mRequestInformationButton.setVisibility(shouldShowRequestInfo() ? VISIBLE : INVISIBLE);
        // A sent request keeps the card visible even when the request button itself is hidden by
        // config or by canRequestInformation.
        if (mData.hasRequestedInformation) {
            mRequestInformationButton.setText(R.string.request_sent);
            mRequestInformationButton.setTextColor(mDisabledColor);
            UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mDisabledColor);
            // With clickable off, the listener's cancel branch is not reached from a tap while
            // this state holds.
            mRequestInformationButton.setClickable(false);
            shouldShow = true;
        } else {
            mRequestInformationButton.setText(mRequestInformationText);
            mRequestInformationButton.setTextColor(mPrimaryColor);
            UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mPrimaryColor);
            mRequestInformationButton.setClickable(true);
        }

        mRequestMeetingButton.setVisibility(shouldShowRequestMeeting() ? VISIBLE : INVISIBLE);

        // Hide request layout if there are no actions
        if (!shouldShowRequestInfo() && !shouldShowRequestMeeting()) {
            mRequestLayout.setVisibility(GONE);
        } else {
            shouldShow = true;
        }

        // Categories (labels)
        if (mData.categoryList != null && !mData.categoryList.isEmpty()) {
            mLabelsLayout.setData(mData.categoryList, mData.itemId);
            shouldShow = true;
        } else {
            mLabelsLayout.setVisibility(GONE);
            mLabelsDivider.setVisibility(GONE);
        }

        // Booth number button (only visible if linked to booth)
        if (mData.isLinkedToBooth()) {
            mBoothButton.setVisibility(VISIBLE);
            mBoothButtonDivider.setVisibility(VISIBLE);
            mBoothButton.setTextColor(mPrimaryColor);
            // boothIdentifier is passed as the format argument of R.string.booth_x.
            mBoothButton.setText(mContext.getString(R.string.booth_x, mData.boothIdentifier));
            UIUtils.updateTextViewDrawableTint(mBoothButton, mPrimaryColor);
            shouldShow = true;
        } else {
            mBoothButton.setVisibility(GONE);
            mBoothButtonDivider.setVisibility(GONE);
            // Also clears the button's drawables while it is hidden.
            mBoothButton.setCompoundDrawables(null, null, null, null);
        }

        // Description
        if (StringUtils.isNotBlank(mData.description)) {
            mDescriptionWebView.setVisibility(VISIBLE);
            mDescriptionDivider.setVisibility(VISIBLE);
            // Only non-blank HTML is loaded, so a description made only of whitespace hides the
            // web view and its divider.
            mDescriptionWebView.loadDataWithoutDefaultPadding(mData.description);
            shouldShow = true;
        } else {
            mDescriptionWebView.setVisibility(GONE);
            mDescriptionDivider.setVisibility(GONE);
        }

        // set visibility of the entire card
        if (!shouldShow) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
            trackCardImpression();
        }
    }

    private boolean shouldShowRequestInfo() {
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_REQUEST_INFORMATION_ENABLED)
                && mData.canRequestInformation;
    }

    private boolean shouldShowRequestMeeting() {
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_MESSAGING_ENABLED)
                && mData.canMessage;
    }

    private void sendInformationRequest() {
        // The callback is built with a progress string and a success string for the request.
        ServerApi.sendInformationRequest(mData.itemId, new NetworkRequestProgressDialogCallback<List<Lead>>(mContext, R.string.sending_information_request_, R.string.request_sent) {
            @Override
            public void onResult(ApiResponse<List<Lead>> response) {
                // The flag is set only in onResult, so a failed call leaves the model and the
                // views unchanged.
                mData.hasRequestedInformation = true;
                updateViews();
                // Passes the new state on to RequestInformationHelper for this item id.
                RequestInformationHelper.updateItem(mContext, mData.itemId, true);
            }

            @Override
            public void onError(ResponseException error) {
                // no-op
            }
        });
    }

    private void cancelInformationRequest() {
        ServerApi.cancelInformationRequest(mData.itemId, new NetworkRequestProgressDialogCallback<List<Lead>>(mContext, R.string.cancelling_information_request_, R.string.request_cancelled) {
            @Override
            public void onResult(ApiResponse<List<Lead>> response) {
                // Mirrors sendInformationRequest: it clears the flag, redraws the card and reports
                // false to the helper.
                mData.hasRequestedInformation = false;
                updateViews();
                RequestInformationHelper.updateItem(mContext, mData.itemId, false);
            }

            @Override
            public void onError(ResponseException error) {
                // no-op
            }
        });
    }

    private void performViewOnMapsOperation() {
        if (mData != null) {
            // Start MapsActivity
            Intent mapsIntent = new Intent(mContext, MapsActivity.class);
            // MapsActivity receives the exhibitor's item id under the "ARGS" key.
            mapsIntent.putExtra("ARGS", mData.itemId);
            mContext.startActivity(mapsIntent);
        }
    }

    //region Analytics

    /**
     * Tracks an impression metric
     */
    private void trackCardImpression() {
        if (mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            // Lists the actions visible at impression time, in the order map, requestInfo,
            // requestMeeting. For example, a booth-linked exhibitor with only messaging allowed
            // gives ["map", "requestMeeting"].
            List<String> displayStates = new ArrayList<>();
            if (mData.isLinkedToBooth()) {
                displayStates.add("map");
            }
            if (shouldShowRequestInfo()) {
                displayStates.add("requestInfo");
            }
            if (shouldShowRequestMeeting()) {
                displayStates.add("requestMeeting");
            }
            List<Integer> categoryIdIntegerList = new ArrayList<>();
            if (mData.categoryList != null) {
                for (ExhibitorDetailsViewModel.Category category : mData.categoryList) {
                    // Category ids are strings in the model; the metric gets them as integers
                    // through Utils.stringToInt.
                    categoryIdIntegerList.add(Utils.stringToInt(category.categoryId));
                }
            }
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("exhibitorAboutCard")
                    .addMetadata("Display", displayStates)
                    .addMetadata("ItemId", mData.itemId)
                    .addMetadata("CategoryDisplay", categoryIdIntegerList)
                    .track();
        }
    }

    /**
     * Tracks an action metric for button pressed
     * @param type Provides the type for action tag for View on Map, Request Meeting, or Request Info
     */
    private void trackExhibitorProfileButtonAction(@NonNull String type) {
        if (mData != null) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("exhibitorProfileButton")
                    .addMetadata("ItemId", mData.itemId)
                    .addMetadata("Type", type)
                    .track();
        }
    }

    //endregion
}
