/*
 * Supplies the job manager and the event queue, each obtained through a getInstance call that
 * receives the Context stored at construction. It lists the many UI, network and analytics classes
 * whose fields may be injected with these objects. addsTo declares AppModule as the module of the
 * graph this one is added to, which lets it rely on AppModule's bindings. Modules.list places all
 * four modules in one array for the same graph.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.action.Reviewer;
import me.welretor.analytics.DDTrackerService;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.EventQueueManager;
import me.welretor.api.network.NetworkRequester;
import me.welretor.job.ApiJobManager;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.ui.CheckinCommentsFragment;
import me.welretor.ui.ItemInfoFragment;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.agenda.AgendaCursorAdapter;
import me.welretor.ui.agenda.details.ContextualButtonManager;
import me.welretor.ui.cards.SatisfactionCardActivityInfoView;
import me.welretor.ui.dialog.CommentDialogFragment;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;
import me.welretor.ui.exhibitor.details.SendMessageFragment;
import me.welretor.ui.image.GalleryImageFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.ConnectionsListFragmnet;
import me.welretor.ui.map.MapsBoothHeaderView;
import me.welretor.ui.speaker.details.SpeakerDetailsFragment;
import me.welretor.ui.user.profilev2.ProfileHeroShotView;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;
import me.welretor.views.activityfeed.CheckinInfoView;
import me.welretor.views.activityfeed.FavoriteActivityInfoView;
import me.welretor.views.activityfeed.FollowingActivityInfoView;

@Module(
        addsTo = AppModule.class,
        injects = {
                NetworkRequester.class,
                EventQueueManager.class,
                BaseService.class,
                HashtagFeedFragmentActivity.class,
                AgendaCursorAdapter.class,
                ContextualButtonManager.class,
                ApiRequest.class,
                CheckinInfoView.class,
                GalleryImageFragment.class,
                CheckinCommentsFragment.class,
                ProfileFragment.class,
                BaseUserListFragment.class,
                FollowingActivityInfoView.class,
                FavoriteActivityInfoView.class,
                CUsersListFragment.class,
                ConnectionsListFragmnet.class,
                ItemInfoFragment.class,
                Reviewer.class,
                MapsBoothHeaderView.class,
                CommentDialogFragment.class,
                DDTrackerService.class,
                LeaderBoardFragment.class,
                SpeakerDetailsFragment.class,
                ProfileHeroShotView.class,
                ProfileV2Fragment.class,
                SatisfactionCardActivityInfoView.class,
                SendMessageFragment.class,
                ExhibitorDetailsFragment.class
        },
        library = true)
public class NetworkModule {


    // Passed unchanged to both getInstance calls; whatever Context Modules.list received is stored
    // as is.
    private final Context appContext;

    // Package-private, so only code in me.welretor.module, such as Modules.list, can create the
    // module. Its adapter has no newModule and cannot build one itself.
    NetworkModule(Context context) {
        this.appContext = context;
    }

    // @Singleton makes the graph call this once per graph, so every injected ApiJobManager comes
    // from that single getInstance call.
    @Provides
    @Singleton
    ApiJobManager provideJobManager() {
        return ApiJobManager.getInstance(appContext);
    }


    // Same pattern, for EventQueueManager. EventQueueManager also appears in the injects list, so
    // this graph can inject fields into an instance as well.
    @Provides
    @Singleton
    EventQueueManager provideNetworkQueue() {
        return EventQueueManager.getInstance(appContext);
    }
}
