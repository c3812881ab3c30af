/*
 * Shows a user's badges as a list card. setup puts unlocked badges first and locked ones after
 * into one list, marks each with isAcquired, builds an "x of y" subtitle and an optional view-all
 * link, and then hands the list to ListCardView.setData. setData renders the rows through
 * createRowView and logs an impression. Locked rows show the disabled image at half opacity.
 * Tapping a row opens that badge and tapping view all opens the user's badge list, and both log a
 * badgeButton action. The subtitle and listener are set before setData because setData refreshes
 * the views from them.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.image.Utils;
import me.welretor.model.Badge;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.ui.phone.BadgesFragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class AchievementsCard extends ListCardView<Badge> {

    /**
     * These counts come from the latest setup call; the unlocked count is reported as "Completed"
     * in impressions.
     */
    private int mUnlockedCount;
    private int mLockedCount;
    private String mUserId;

    public AchievementsCard(Context context) {
        this(context, null, 0);
    }

    public AchievementsCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AchievementsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(@NonNull List<Badge> unlocked, @NonNull List<Badge> locked, String userId, String viewTrackerConstant) {
        mUserId = userId;
        mUnlockedCount = unlocked.size();
        mLockedCount = locked.size();

        // The current user gets the "you have" wording. The total is locked plus unlocked, so 3
        // unlocked and 7 locked gives 3 of 10.
        if (Utils.isCurrentUser(mUserId, mContext)) {
            mSubtitleMessage = mContext.getString(R.string.you_have_x_of_y, mUnlockedCount, mLockedCount + mUnlockedCount);
        } else {
            mSubtitleMessage = mContext.getString(R.string.x_of_y, mUnlockedCount, (mLockedCount + mUnlockedCount));
        }

        // The view-all link is only wired for a non-blank user id; without a listener, updateViews
        // hides the link.
        if (StringUtils.isNotBlank(mUserId)) {
            setViewAllOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(BadgesFragmentActivity.createBadgesFragmentIntent(mUserId, mContext));
                    trackBadgeButton(null, null);
                }
            });
        }

        List<Badge> stickers = new ArrayList<Badge>();

        // The caller's Badge objects are modified in place. Unlocked badges are added first so
        // they fill the top rows and are kept when a maximum row count cuts the list.
        for (Badge sticker : unlocked) {
            sticker.isAcquired = true;
            stickers.add(sticker);
        }

        for (Badge sticker : locked) {
            sticker.isAcquired = false;
            stickers.add(sticker);
        }

        // setData rebuilds the rows and, when the list is not empty, calls trackCardImpression.
        setData(stickers, viewTrackerConstant);
    }

    @Override
    public View createRowView(final Badge sticker, final int pos) {
        View view = inflate(mContext, R.layout.badge_list_item, null);
        ImageView badgeImage = ButterKnife.findById(view, R.id.badge_item_image);
        TextView badgeName = ButterKnife.findById(view, R.id.badge_item_name);
        TextView badgeDescription = ButterKnife.findById(view, R.id.badge_item_description);

        String stickerImageUrl;

        // Locked badges use their disabled image URL instead of the normal one.
        if (sticker.isAcquired) {
            stickerImageUrl = sticker.getImageUrl();
        } else {
            stickerImageUrl = sticker.getDisabledImageUrl();
        }

        badgeName.setText(sticker.getName());
        badgeDescription.setText(sticker.getDescription());
        // A blank URL leaves the inflated image untouched; otherwise Picasso loads the image and
        // scales it to fit the view's bounds.
        if (StringUtils.isNotBlank(stickerImageUrl)) {
            Picasso.with(mContext).load(stickerImageUrl).fit().into(badgeImage);
        }

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, BadgeFragmentActivity.class);

                Bundle bundle = new Bundle();
                // The badge is passed as a Serializable extra under the key from R.string.badges,
                // so the receiving activity must read it with that same key.
                bundle.putSerializable(getResources().getString(R.string.badges), sticker);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                // Passing the row position marks this action as an "item" tap rather than view
                // all.
                trackBadgeButton(sticker.getId(), pos);
            }
        });

        if (sticker.isAcquired) {
            view.setAlpha(1);
        } else {
            view.setAlpha(0.5f);
        }

        return view;
    }

    @Override
    public void trackCardImpression() {
        List<TrackerHelper.TrackedBadge> badgesToTrack = new ArrayList<>();
        // Only the rendered rows are reported, which is mNumRows after any maximum row limit, each
        // with its id and row index.
        for (int i = 0; i < mNumRows; i++) {
            badgesToTrack.add(new TrackerHelper.TrackedBadge(mData.get(i).getId(), i));
        }

        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("badgesCard")
                .addMetadata("Badges", badgesToTrack)
                .addMetadata("Count", mNumRows)
                .addMetadata("Completed", mUnlockedCount)
                .track();
    }

    /**
     * A null rowIndex means the view-all button, which gives Type "viewAll" with a null ItemId and
     * Index.
     */
    private void trackBadgeButton(String itemId, Integer rowIndex) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("badgeButton")
                .addMetadata("Type", rowIndex != null ? "item" : "viewAll")
                .addMetadata("ItemId", itemId)
                .addMetadata("Index", rowIndex != null ? rowIndex : null)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }
}
