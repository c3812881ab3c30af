/*
 * Shows the About page for one agenda item: a details card with title, time range, location and
 * HTML description, a card of speaker links, a card of file links, and a contextual action button.
 * The AgendaDTO arrives serialized in the arguments under "ARGS" and is read in onCreate, together
 * with the event time zone from the cloud config, so that onCreateView can build every card from
 * it. A parent pager hands in a scroll listener through setFragmentScrollListener and moves this
 * page through syncScroll. While resumed, the fragment listens to the user context cache and
 * rebuilds its button manager whenever the cache changes.
 */
package me.welretor.ui.agenda.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.model.Admin;
import me.welretor.model.ItemFile;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.cards.CollapsableAboutWebCardView;
import me.welretor.ui.cards.CollapsableLinksCardView;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class SessionAboutFragment extends Fragment implements StickyFragmentHelper, UserContextCacheListener{
    /**
     * Set once in onCreate from the arguments; every card and the contextual button read from it.
     */
    private AgendaDTO mAgendaDTO;
    /**
     * Stays null when no event config is found, and is passed to DateUtils.getPeriod as it is.
     */
    private String mTimeZone;
    private ColoredButton mContextualButton;

    /**
     * Stored by setFragmentScrollListener, which can run before the view exists, and attached to
     * the scroll view when onCreateView runs.
     */
    private StickyScrollListener mScrollListener;
    private ObservableScrollView mObservableScrollView;

    private CollapsableAboutWebCardView mCollapsableAboutWebCardView;

    private LinearLayout mInfoContainer;

    /**
     * Replaced by a new manager on each initContextualButton call; null until the first call made
     * while the fragment is added.
     */
    private ContextualButtonManager mContextualButtonManager;

    public static SessionAboutFragment createInstance(AgendaDTO agendaDTO) {
        SessionAboutFragment sessionAboutFragment = new SessionAboutFragment();
        Bundle bundle = new Bundle();
        // Uses the same key that onCreate reads back, so the item survives recreation of the
        // fragment.
        bundle.putSerializable("ARGS", agendaDTO);
        sessionAboutFragment.setArguments(bundle);
        return sessionAboutFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
        // A missing config leaves the time zone null instead of failing.
        if (admin != null)
            mTimeZone = admin.getTimeZone();
        mAgendaDTO = (AgendaDTO) getArguments().getSerializable("ARGS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.session_about, container, false);

        mContextualButton = (ColoredButton) view.findViewById(R.id.contextual_button);

        mObservableScrollView = (ObservableScrollView) view.findViewById(R.id.session_about_scrollView);
        // Wires a listener that was handed in before the view was inflated; without this, the
        // parent would get no scroll events from this page.
        if (mScrollListener != null)
            mObservableScrollView.setScrollListener(mScrollListener);

        mCollapsableAboutWebCardView = (CollapsableAboutWebCardView) view.findViewById(R.id.session_about_collapsable_web_card);

        mInfoContainer = (LinearLayout) view.findViewById(R.id.session_about_info_container);
        UIUtils.setAnimateLayoutTransitionChanges(mInfoContainer);

        // The cards come first and the button last; the button manager needs mContextualButton,
        // which is bound above.
        initSpeakersCard(view);
        initItemFilesCard(view);
        initDetailsCard();
        initContextualButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an item there is nothing to show, so the host activity is closed instead of
        // recording a view metric.
        if (mAgendaDTO != null && mAgendaDTO.getItem() != null) {
            final String id = mAgendaDTO.getItem().getId();
            MetricBuilder.create().setMetricType("view").setIdentifier("item").addMetadata("ItemId", id).track();
        }
        else {
            getActivity().finish();
        }

        // Refreshes the button on return so that it reflects changes made while paused; this is
        // skipped until initContextualButton has created a manager.
        if (mContextualButtonManager != null && mContextualButton != null)
            updateContextualButton();

        // Paired with removeListener in onPause, so cache updates reach this fragment only while
        // it is resumed.
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public void trackStickyTabFragment(String position) {
        //do nothing here
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener listener) {
        this.mScrollListener = listener;
    }

    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    @Override
    public void syncScroll(float offsetY) {
        // The offset is negated and truncated, so an offsetY of -120.7 scrolls to y 120 and an
        // offsetY of 0 returns to the top.
        if (getScrollView() != null)
            getScrollView().scrollTo(0, (int) -offsetY);
    }

    @Override
    public void userContextCacheUpdated() {
        // Each cache change rebuilds the manager and the button from scratch instead of only
        // refreshing them.
        initContextualButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        UserContextCacheImpl.getInstance().removeListener(this);
    }

    private void initSpeakersCard(View v) {
        CollapsableLinksCardView speakersCardView = (CollapsableLinksCardView) v.findViewById(R.id.session_about_speakers_card);
        speakersCardView.setTitle(getString(R.string.speakers));
        speakersCardView.setColorLinkText(false);
        speakersCardView.setBoldLinkText(true);

        // Each speaker becomes a person row whose intent opens that speaker's item details; with
        // no speakers the whole card is hidden.
        if (!mAgendaDTO.getSpeakers().isEmpty()) {
            for (AgendaDTO.ItemLink itemLink : mAgendaDTO.getSpeakers()) {
                final Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(itemLink.getId(), getActivity());
                speakersCardView.addPersonView(itemLink.getName(), intent, itemLink.getImageUrl());
            }
        } else {
            speakersCardView.setVisibility(View.GONE);
        }
    }

    private void initItemFilesCard(View v) {
        CollapsableLinksCardView linksCardView = (CollapsableLinksCardView) v.findViewById(R.id.session_about_links_card);
        if (!mAgendaDTO.getItemFiles().isEmpty()) {
            for (ItemFile file : mAgendaDTO.getItemFiles()) {
                // Each file opens its URL through an ACTION_VIEW intent, which is handled by
                // whatever app accepts that URI; with no files the card is hidden.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(file.getUrl()));
                linksCardView.addConnectionItem(file.getName(), i, null);
            }
        } else {
            linksCardView.setVisibility(View.GONE);
        }
    }

    private void initDetailsCard() {
        if (mAgendaDTO != null) {
            String startEnd = DateUtils.getPeriod(mAgendaDTO.getItem().getStartDate(), mAgendaDTO.getItem().getEndDate(), mTimeZone);
            String location = mAgendaDTO.getItem().getLocation();
            WebViewClient client = new ItemDetailsWebViewClient(getActivity());
            mCollapsableAboutWebCardView.setWaitlistStateForItem(mAgendaDTO.getItem());
            mCollapsableAboutWebCardView.setTitle(mAgendaDTO.getItem().getName());
            // The subtitle is the formatted period, followed by the location on a second line when
            // the location is not blank, e.g. the period, then a line break, then "Hall B".
            String subTitle = startEnd;
            if (StringUtils.isNotBlank(location)) {
                subTitle += "\n" + location;
            }
            mCollapsableAboutWebCardView.setSubTitle(subTitle);
            mCollapsableAboutWebCardView.setVisibility(View.VISIBLE);
            mCollapsableAboutWebCardView.setWebViewData(mAgendaDTO.getItem().getDescription());
            mCollapsableAboutWebCardView.setWebviewClient(client);
        }
    }

    private void initContextualButton() {
        // Returns early when a cache callback or click callback arrives after the fragment has
        // been detached, because getActivity would then give nothing to build with.
        if (!isAdded())
            return;

        // The callback shows the spinner while an action runs and afterwards calls this same
        // method again, so the button is rebuilt to show the result.
        mContextualButtonManager = new ContextualButtonManager(mContextualButton, getActivity(), new ContextualButtonManager.ContextualButtonClickCallback() {
            @Override
            public void showContextualButtonLoading() {
                showLoadingContextualButton();
            }

            @Override
            public void afterContextualButtonClicked() {
                initContextualButton();
            }
        });
        mContextualButtonManager.setViewTracking("item");

        updateContextualButton();
    }

    private void updateContextualButton() {
        // Clears any spinner left by showLoadingContextualButton before the manager redraws the
        // button for the current item.
        mContextualButton.hideProgress();
        mContextualButtonManager.setupContextualButton(mAgendaDTO);
    }

    private void showLoadingContextualButton() {
        mContextualButton.showProgress();
    }
}
