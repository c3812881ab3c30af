/*
 * Hands ApiModule's two service bindings, PollService and ActivityFeedV2Service, to a Dagger 1
 * object graph. The graph calls getBindings with a module instance. Each nested adapter keeps that
 * instance and forwards get() to the matching @Provides method, so the graph, not callers, decides
 * when a service is built.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.PollService;

/**
 * A manifest of {@code @Provides} methods for {@link ApiModule}.
 */
public final class ApiModule$$ModuleAdapter extends ModuleAdapter<ApiModule> {
  /**
   * Keys with the members/ prefix name the types whose injected fields this module may fill; they
   * mirror the injects list on ApiModule.
   */
  private static final String[] INJECTS = { "members/me.welretor.api.impl.ServiceProvider", "members/me.welretor.api.impl.json.JsonServiceProvider",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApiModule$$ModuleAdapter() {
    // Arguments in order are: module class, injectable keys, static injections, overrides off, no
    // includes, complete, and library.
    super(ApiModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public ApiModule newModule() {
    return new ApiModule();
  }

  @Override public void getBindings(BindingsGroup map, ApiModule module) {
    // Each key is the fully qualified name of the bound type, which is the key an injection point
    // looks up.
    map.contributeProvidesBinding("me.welretor.api.model.v2.services.PollService", new ProvidePollServiceProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.model.v2.services.ActivityFeedV2Service", new ProvideActivityFeedV2ServiceProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link ApiModule#providePollService()}.
   */
  public static final class ProvidePollServiceProvidesAdapter extends ProvidesBinding<PollService>
      implements Provider<PollService> {
    private final ApiModule module;

    public ProvidePollServiceProvidesAdapter(ApiModule module) {
      // The true flag makes this a singleton binding, so the graph calls get() at most once per
      // graph and reuses the result. It does so even though providePollService creates a new
      // object on each call.
      super("me.welretor.api.model.v2.services.PollService", true, "me.welretor.module.ApiModule", "providePollService");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Called by the graph, not by application code, whenever the binding needs a value.
     */
    @Override public PollService get() {
      return module.providePollService();
    }
  }

  /**
   * A {@code @Provides} method for {@link ApiModule#provideActivityFeedV2Service()}.
   */
  public static final class ProvideActivityFeedV2ServiceProvidesAdapter extends ProvidesBinding<ActivityFeedV2Service>
      implements Provider<ActivityFeedV2Service> {
    private final ApiModule module;

    public ProvideActivityFeedV2ServiceProvidesAdapter(ApiModule module) {
      super("me.welretor.api.model.v2.services.ActivityFeedV2Service", true, "me.welretor.module.ApiModule", "provideActivityFeedV2Service");
      this.module = module;
      setLibrary(true);
    }

    @Override public ActivityFeedV2Service get() {
      return module.provideActivityFeedV2Service();
    }
  }
}
