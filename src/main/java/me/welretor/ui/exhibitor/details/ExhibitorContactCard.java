/*
 * Shows an exhibitor's contact details as a card of tappable rows. setData stores the view model,
 * rebuilds the rows and then records a one-time impression metric. Each non-blank field adds a row
 * whose click opens the website, an email draft, the dialer or a social profile, and also records
 * an action metric. The card hides itself when no field produced a row.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class ExhibitorContactCard extends BaseCardView  {

    @InjectView(R.id.contact_card_root_layout)
    LinearLayout mRootLayout;
    /**
     * The constructor's context, used to inflate rows, read strings and start activities from
     * click handlers.
     */
    private Context mContext;
    private ExhibitorDetailsViewModel mData;
    /**
     * Reset by updateViews and set by addListItem; it decides whether the card stays visible.
     */
    private boolean mHasSomeData;
    /**
     * Ensures that only the first setData call on this card sends an impression.
     */
    private boolean mHasBeenTracked = false;

    public ExhibitorContactCard(Context context) {
        this(context, null);
    }

    public ExhibitorContactCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one-argument and two-argument constructors delegate here, so every path inflates the
     * layout and binds mRootLayout before setData can run.
     */
    public ExhibitorContactCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Rows are built before tracking, and trackCardImpression then inspects the same fields that
     * decided which rows appear.
     */
    public void setData(ExhibitorDetailsViewModel data){
        mData = data;
        updateViews();
        trackCardImpression();
    }

    private void init(){
        inflate(mContext, R.layout.card_contact, this);
        ButterKnife.inject(this);
    }

    private void updateViews(){
        // Clearing first lets repeated setData calls replace the rows instead of appending to
        // them.
        removeAllListItems();

        mHasSomeData = false;

        // Rows appear in this order: website, email, phone, LinkedIn, Twitter, Facebook. A blank
        // or whitespace-only value adds no row.
        if(StringUtils.isNotBlank(mData.website)){
            addListItem(R.drawable.ic_website, mData.website, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click handlers read mData when tapped, so they use whatever data the card
                    // holds at that moment.
                    Intent webIntent = WebsiteFragmentActivity.createIntent(mContext, mData.website);
                    mContext.startActivity(webIntent);
                    trackExhibitorProfileButton("web");
                }
            });
        }
        if(StringUtils.isNotBlank(mData.email)){
            addListItem(R.drawable.ic_envelope, mData.email, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The email subject is a formatted string that includes the current event's
                    // name; the email body and the remaining arguments are left null.
                    String eventName = EventConfigManager.getInstance(mContext).getEventConfig().getName();
                    Intent intent = UIUtils.newEmailIntent(mData.email, mContext.getString(R.string.an_attendee_from_x_sent_you_a_message, eventName), null, null);
                    mContext.startActivity(intent);
                    trackExhibitorProfileButton("email");
                }
            });
        }
        if(StringUtils.isNotBlank(mData.phoneNumber)){
            addListItem(R.drawable.ic_telephone, mData.phoneNumber, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dialer with the number prefilled rather than placing the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mData.phoneNumber));
                    mContext.startActivity(intent);
                    trackExhibitorProfileButton("phone");
                }
            });
        }
        if(StringUtils.isNotBlank(mData.linkedIn)){
            addListItem(R.drawable.linkedin, R.string.linkedin, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = WebsiteFragmentActivity.createIntent(mContext, mData.linkedIn);
                    mContext.startActivity(webIntent);
                    trackSocialButtonAction("linkedIn");
                }
            });
        }
        if(StringUtils.isNotBlank(mData.twitter)){
            addListItem(R.drawable.twitter, R.string.twitter, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored twitter value is turned into a profile URL by
                    // Utils.createTwitterProfileUrl before it is opened, while the LinkedIn and
                    // Facebook values are opened as stored.
                    Intent webIntent = WebsiteFragmentActivity.createIntent(mContext, Utils.createTwitterProfileUrl(mData.twitter));
                    mContext.startActivity(webIntent);
                    trackSocialButtonAction("twitter");
                }
            });
        }
        if(StringUtils.isNotBlank(mData.facebook)){
            addListItem(R.drawable.facebook, R.string.facebook, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = WebsiteFragmentActivity.createIntent(mContext, mData.facebook);
                    mContext.startActivity(webIntent);
                    trackSocialButtonAction("facebook");
                }
            });
        }
        // The visibility is set every time, so a card hidden for empty data reappears when later
        // data has fields.
        if(!mHasSomeData){
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    private void removeAllListItems(){
        // Keeps the first child of the root layout and removes every row after it.
        mRootLayout.removeViews(1, mRootLayout.getChildCount() - 1);
    }

    private void addListItem(@DrawableRes int icon, @StringRes int title, OnClickListener onClickListener){
        addListItem(icon, mContext.getString(title), onClickListener);
    }

    private void addListItem(@DrawableRes int icon, @Nullable String title, OnClickListener onClickListener){
        // Any added row, even one with a null title, marks the card as having data.
        mHasSomeData = true;
        ContactCardListItem listItem = new ContactCardListItem(mContext);
        listItem.setData(icon, title, onClickListener);
        mRootLayout.addView(listItem);
    }

    /**
     * Track card impression.
     */
    private void trackCardImpression() {
        // Later setData calls on the same card send nothing, even when the data changes.
        if (mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            List<String> displayStates = new ArrayList<>();
            if (StringUtils.isNotBlank(mData.website)) {
                displayStates.add("exhibitorLink");
            }
            if (StringUtils.isNotBlank(mData.email)) {
                displayStates.add("email");
            }
            if (StringUtils.isNotBlank(mData.phoneNumber)) {
                displayStates.add("phone");
            }
            if (StringUtils.isNotBlank(mData.linkedIn)) {
                displayStates.add("linkedIn");
            }
            if (StringUtils.isNotBlank(mData.facebook)) {
                displayStates.add("facebook");
            }
            if (StringUtils.isNotBlank(mData.twitter)) {
                displayStates.add("twitter");
            }

            // When every field is blank no impression is sent, but the card is still marked as
            // tracked.
            if (!displayStates.isEmpty()) {
                MetricBuilder.create().setMetricType("impression")
                        .setIdentifier("exhibitorContactCard")
                        .addMetadata("ItemId", mData.itemId)
                        .addMetadata("Display", displayStates)
                        .track();
            }
        }
    }

    /**
     * Track exhibitor profile button.
     *
     * @param type the type
     */
    private void trackExhibitorProfileButton(@NonNull final String type) {
        // The metric records the exhibitor's item id along with the button type, such as "web",
        // "email" or "phone".
        if (mData != null) {
            MetricBuilder.create().setMetricType("action")
                    .setIdentifier("exhibitorProfileButton")
                    .addMetadata("ItemId", mData.itemId)
                    .addMetadata("Type", type)
                    .track();
        }
    }

    /**
     * Track social button action.
     *
     * @param networkTrackerConstant the network tracker constant
     */
    private void trackSocialButtonAction(@NonNull final String networkTrackerConstant) {
        // Unlike the profile buttons, this metric carries no item id and always reports the view
        // as "item".
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("socialNetworkButton")
                .addMetadata("View", "item")
                .addMetadata("Type", networkTrackerConstant)
                .track();
    }
}
