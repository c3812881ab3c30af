/*
 * Registers NetworkModule's two bindings, ApiJobManager and EventQueueManager, with the Dagger 1
 * graph. Each nested adapter holds the module instance handed to getBindings and forwards get() to
 * the matching @Provides method. Both are flagged as singletons, so the graph asks the module for
 * each object once. The long INJECTS list names every type whose fields this module may inject.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.api.network.EventQueueManager;
import me.welretor.job.ApiJobManager;

/**
 * A manifest of {@code @Provides} methods for {@link NetworkModule}.
 */
public final class NetworkModule$$ModuleAdapter extends ModuleAdapter<NetworkModule> {
  /**
   * Each entry is a members/ key for a class in the injects list on NetworkModule. The graph
   * rejects inject() calls for a type whose key appears in no module's list, so any class added to
   * the annotation needs a matching entry here.
   */
  private static final String[] INJECTS = { "members/me.welretor.api.network.NetworkRequester", "members/me.welretor.api.network.EventQueueManager", "members/me.welretor.api.impl.base.BaseService", "members/me.welretor.ui.activityfeed.HashtagFeedFragmentActivity", "members/me.welretor.ui.agenda.AgendaCursorAdapter", "members/me.welretor.ui.agenda.details.ContextualButtonManager", "members/me.welretor.api.impl.base.ApiRequest", "members/me.welretor.views.activityfeed.CheckinInfoView", "members/me.welretor.ui.image.GalleryImageFragment", "members/me.welretor.ui.CheckinCommentsFragment", "members/me.welretor.ui.ProfileFragment", "members/me.welretor.ui.BaseUserListFragment", "members/me.welretor.views.activityfeed.FollowingActivityInfoView", "members/me.welretor.views.activityfeed.FavoriteActivityInfoView", "members/me.welretor.ui.itemlists.CUsersListFragment", "members/me.welretor.ui.itemlists.ConnectionsListFragmnet", "members/me.welretor.ui.ItemInfoFragment", "members/me.welretor.action.Reviewer", "members/me.welretor.ui.map.MapsBoothHeaderView", "members/me.welretor.ui.dialog.CommentDialogFragment", "members/me.welretor.analytics.DDTrackerService", "members/me.welretor.ui.LeaderBoardFragment", "members/me.welretor.ui.speaker.details.SpeakerDetailsFragment", "members/me.welretor.ui.user.profilev2.ProfileHeroShotView", "members/me.welretor.ui.user.profilev2.ProfileV2Fragment", "members/me.welretor.ui.cards.SatisfactionCardActivityInfoView", "members/me.welretor.ui.exhibitor.details.SendMessageFragment", "members/me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public NetworkModule$$ModuleAdapter() {
    // Same flags as the other adapters: not an override module, no includes, complete, and
    // library. The addsTo link to AppModule is not recorded in these arguments.
    super(NetworkModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, NetworkModule module) {
    // Both keys are fully qualified type names, matching the keys that injection points look up.
    map.contributeProvidesBinding("me.welretor.job.ApiJobManager", new ProvideJobManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.network.EventQueueManager", new ProvideNetworkQueueProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link NetworkModule#provideNetworkQueue()}.
   */
  public static final class ProvideNetworkQueueProvidesAdapter extends ProvidesBinding<EventQueueManager>
      implements Provider<EventQueueManager> {
    private final NetworkModule module;

    public ProvideNetworkQueueProvidesAdapter(NetworkModule module) {
      // True marks the binding as a singleton, so every injected EventQueueManager in one graph is
      // the object returned by the first get().
      super("me.welretor.api.network.EventQueueManager", true, "me.welretor.module.NetworkModule", "provideNetworkQueue");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Invoked by the graph; the module's provideNetworkQueue returns EventQueueManager.getInstance
     * with the module's stored context.
     */
    @Override public EventQueueManager get() {
      return module.provideNetworkQueue();
    }
  }

  /**
   * A {@code @Provides} method for {@link NetworkModule#provideJobManager()}.
   */
  public static final class ProvideJobManagerProvidesAdapter extends ProvidesBinding<ApiJobManager>
      implements Provider<ApiJobManager> {
    private final NetworkModule module;

    public ProvideJobManagerProvidesAdapter(NetworkModule module) {
      // Same singleton setup, here for ApiJobManager.
      super("me.welretor.job.ApiJobManager", true, "me.welretor.module.NetworkModule", "provideJobManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ApiJobManager get() {
      return module.provideJobManager();
    }
  }
}
