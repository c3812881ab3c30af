/*
 * Fragment for the About tab of a profile, holding a bio card, an achievements card and an
 * interests card in an observable scroll view. The view model arrives through the arguments in
 * onCreate and later through updateData. Both onCreateView and updateData call init, which fills
 * all three cards from the current model. The parent's scroll listener can be supplied before or
 * after the view exists, and it is attached in either case.
 */
package me.welretor.ui.user.profilev2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.ui.cards.AchievementsCard;
import me.welretor.ui.cards.CollapsableAboutWebCardView;
import me.welretor.ui.cards.InterestsCardView;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.StringUtils;

public class ProfileV2AboutFragment extends BaseProfileV2Fragment {

    public static final String PROFILE_VIEW_MODEL = "PROFILE_VIEW_MODEL";
    private ProfileV2ViewModel mProfileV2ViewModel;
    @InjectView(R.id.profile_achievements_card) AchievementsCard mAchievementsCard;
    @InjectView(R.id.profile_about_collapsable_web_card) CollapsableAboutWebCardView mCollapsableAboutWebCardView;
    @InjectView(R.id.profile_interests_card)InterestsCardView mInterestsCard;
    @InjectView(R.id.profile_v2_about_scrollview)ObservableScrollView mObservableScrollView;
    private StickyScrollListener mScrollListener;


    /**
     * The model is stored under "ARGS", the key onCreate reads, so ProfileV2ViewModel must be
     * Serializable.
     */
    public static ProfileV2AboutFragment createInstance(ProfileV2ViewModel profileV2ViewModel) {
        ProfileV2AboutFragment profileAboutFragment = new ProfileV2AboutFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS", profileV2ViewModel);
        profileAboutFragment.setArguments(bundle);

        return profileAboutFragment;
    }

    /**
     * init writes to the injected cards, so this expects onCreateView to have run already.
     */
    @Override
    public void updateData(ProfileV2ViewModel profileV2ViewModel) {
        mProfileV2ViewModel = profileV2ViewModel;
        init();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileV2ViewModel = (ProfileV2ViewModel)getArguments().getSerializable("ARGS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.profile_v2_about, container, false);
        ButterKnife.inject(this, v);
        // mScrollListener is still null here if the parent has not supplied it yet;
        // setFragmentScrollListener attaches it later in that case.
        mObservableScrollView.setScrollListener(mScrollListener);

        init();
        return v;
    }

    /**
     * The listener is kept for onCreateView and attached at once when the scroll view already
     * exists.
     */
    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        mScrollListener = scrollListener;
        if(null != getScrollView()) {
            getScrollView().setScrollListener(mScrollListener);
        }
    }

    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    /**
     * Records two metrics: the tab-button action and a view of the about page.
     */
    @Override
    public void trackStickyTabFragment(String userId) {
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("profileAboutButton")
            .addMetadata("UserId", userId)
            .addMetadata("View", "profile")
            .track();
        MetricBuilder.create()
            .setMetricType("view")
            .setIdentifier("about")
            .addMetadata("UserId", userId)
            .track();
    }

    private void init() {
        initAboutCard(mProfileV2ViewModel.user);
        initAchievementsCard(mProfileV2ViewModel.allBadges,mProfileV2ViewModel.acquiredBadges);
        initInterestsCard(mProfileV2ViewModel.userGroupList);
    }

    private void initAboutCard(User user) {
        // A blank bio hides the whole card, including the name and title it would otherwise show.
        if (StringUtils.isNotBlank(user.getBio())) {
            mCollapsableAboutWebCardView.setVisibility(View.VISIBLE);
            mCollapsableAboutWebCardView.setTitle(user.getName());
            mCollapsableAboutWebCardView.setSubTitle(user.getTitle());
            mCollapsableAboutWebCardView.setWebViewData(user.getBio());
        } else {
            mCollapsableAboutWebCardView.setVisibility(View.GONE);
        }
    }

    private void initInterestsCard(List<UserGroup> userGroupList) {
        mInterestsCard.setup(userGroupList, "profile");

    }

    private void initAchievementsCard(List<Badge> allBadges, List<Badge> acquiredBadge) {
        // When the badge setting is off, the card is hidden and neither badge list is touched.
        if (!CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.SHOW_USER_BADGES)) {
            mAchievementsCard.setVisibility(View.GONE);
        } else {
            if (null == acquiredBadge) {
                // A null acquired list is treated as no badges earned.
                acquiredBadge = new ArrayList<>();
            }
            // This changes the view model's own allBadges list in place, leaving only the badges
            // not yet earned. For example, all {A, B, C} with acquired {B} leaves all as {A, C}. A
            // second init removes nothing more.
            allBadges.removeAll(acquiredBadge);
            mAchievementsCard.setup(acquiredBadge, allBadges,mProfileV2ViewModel.userId, "profile");
        }
    }
}
