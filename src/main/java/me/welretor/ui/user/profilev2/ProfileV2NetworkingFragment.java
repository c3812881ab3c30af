/*
 * Shows a profile's networking tab: a following card, a followers card and an empty-state card.
 * The model arrives serialized in the fragment arguments and can be replaced later through
 * updateData. Both paths run init, which fills the cards and decides whether to hide the
 * empty-state card. The scroll listener from the pager may arrive before or after the view exists,
 * so it is stored and applied both when it arrives and when the view is created.
 */
package me.welretor.ui.user.profilev2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.cards.NoFollowersCard;
import me.welretor.ui.cards.PeopleCard;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

public class ProfileV2NetworkingFragment extends BaseProfileV2Fragment {
    @InjectView(R.id.profile_v2_networking_scrollview)
    ObservableScrollView mObservableScrollView;
    @InjectView(R.id.profile_following_card)
    PeopleCard mFollowingCard;
    @InjectView(R.id.profile_followers_card)
    PeopleCard mFollowersCard;
    @InjectView(R.id.profile_no_followers_card)
    NoFollowersCard mNoFollowersCard;

    private ProfileV2ViewModel mProfileV2ViewModel;
    private StickyScrollListener mScrollListener;

    /**
     * The model is stored under "ARGS" and read back under the same key in onCreate.
     */
    public static ProfileV2NetworkingFragment createInstance(ProfileV2ViewModel profileV2ViewModel) {
        ProfileV2NetworkingFragment profileNetworkingFragment = new ProfileV2NetworkingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS", profileV2ViewModel);
        profileNetworkingFragment.setArguments(bundle);
        return profileNetworkingFragment;
    }

    @Override
    public void updateData(ProfileV2ViewModel profileV2ViewModel) {
        mProfileV2ViewModel = profileV2ViewModel;
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileV2ViewModel = (ProfileV2ViewModel) getArguments().getSerializable("ARGS");
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        mScrollListener = scrollListener;
        // Before onCreateView the scroll view is null. The stored listener is then applied in
        // onCreateView.
        if (getScrollView() != null) {
            getScrollView().setScrollListener(mScrollListener);
        }
    }

    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    @Override
    public void trackStickyTabFragment(String userId) {
        // Sends two metrics: an action for the network button and a view of the network tab, both
        // tagged with the user id.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("profileNetworkButton")
                .addMetadata("UserId", userId)
                .addMetadata("View", "profile")
                .track();
        MetricBuilder.create()
                .setMetricType("view")
                .addMetadata("UserId", userId)
                .setIdentifier("network")
                .track();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_v2_networking, container, false);
        ButterKnife.inject(this, view);
        mObservableScrollView.setScrollListener(mScrollListener);
        // Must run after ButterKnife.inject, because init uses the injected cards.
        init();
        return view;
    }

    private void init() {
        initFollowingCard(mProfileV2ViewModel.following);
        initFollowersCard(mProfileV2ViewModel.followers);
        // The empty-state card stays visible only on the current user's own profile when both
        // lists are empty. For example, on one's own profile with following empty and one
        // follower, it is hidden. Nothing here makes it visible again, and both lists must be
        // non-null.
        if (!mProfileV2ViewModel.following.isEmpty() || !mProfileV2ViewModel.followers.isEmpty() || !Utils.isCurrentUser(mProfileV2ViewModel.userId, getActivity())) {
            mNoFollowersCard.setVisibility(View.GONE);
        }
    }

    private void initFollowingCard(List<User> following) {
        mFollowingCard.setup(following, "profile", 0, mProfileV2ViewModel.userId);
    }

    private void initFollowersCard(List<User> followers) {
        mFollowersCard.setup(followers, "profile", 1, mProfileV2ViewModel.userId);
    }
}
