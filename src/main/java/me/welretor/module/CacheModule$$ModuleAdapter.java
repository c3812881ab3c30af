/*
 * Registers CacheModule's CacheManager binding with the Dagger 1 graph, forwarding get() to
 * provideCacheManager on the module instance it was supplied.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.cache.service.CacheManager;

/**
 * A manifest of {@code @Provides} methods for {@link CacheModule}.
 */
public final class CacheModule$$ModuleAdapter extends ModuleAdapter<CacheModule> {
  private static final String[] INJECTS = { "members/me.welretor.WelreTorApplication", "members/me.welretor.job.BookMarkerJob", "members/me.welretor.views.SocialAutoCompleteTextView", "members/me.welretor.util.OldEventPlumber",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * This adapter has no newModule override, and CacheModule has only a constructor that takes a
   * Context. A CacheModule instance must therefore be handed in when the graph is created, as
   * Modules.list does.
   */
  public CacheModule$$ModuleAdapter() {
    super(CacheModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, CacheModule module) {
    // The key is the fully qualified CacheManager name that injection points in the listed classes
    // look up.
    map.contributeProvidesBinding("me.welretor.cache.service.CacheManager", new ProvideCacheManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link CacheModule#provideCacheManager()}.
   */
  public static final class ProvideCacheManagerProvidesAdapter extends ProvidesBinding<CacheManager>
      implements Provider<CacheManager> {
    private final CacheModule module;

    public ProvideCacheManagerProvidesAdapter(CacheModule module) {
      // Singleton flag: there is one CacheManager per graph, built from the module's context on
      // the first get().
      super("me.welretor.cache.service.CacheManager", true, "me.welretor.module.CacheModule", "provideCacheManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public CacheManager get() {
      return module.provideCacheManager();
    }
  }
}
