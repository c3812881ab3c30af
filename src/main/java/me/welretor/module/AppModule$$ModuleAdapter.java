/*
 * Exposes AppModule's single UserContextCache binding to the Dagger 1 graph. getBindings registers
 * one adapter, which forwards get() to provideUserContextCache on the module instance it was
 * given.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.cache.UserContextCache;

/**
 * A manifest of {@code @Provides} methods for {@link AppModule}.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * Only PollFragment is listed here as a members-injection target.
   */
  private static final String[] INJECTS = { "members/me.welretor.ui.poll.PollFragment",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AppModule$$ModuleAdapter() {
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Lets the graph create the module itself through its no-argument constructor when no instance
   * is supplied.
   */
  @Override public AppModule newModule() {
    return new AppModule();
  }

  @Override public void getBindings(BindingsGroup map, AppModule module) {
    map.contributeProvidesBinding("me.welretor.cache.UserContextCache", new ProvideUserContextCacheProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method for {@link AppModule#provideUserContextCache()}.
   */
  public static final class ProvideUserContextCacheProvidesAdapter extends ProvidesBinding<UserContextCache>
      implements Provider<UserContextCache> {
    private final AppModule module;

    public ProvideUserContextCacheProvidesAdapter(AppModule module) {
      // Marked as a singleton, so the graph caches the first result of get() and returns it to
      // every later caller.
      super("me.welretor.cache.UserContextCache", true, "me.welretor.module.AppModule", "provideUserContextCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public UserContextCache get() {
      return module.provideUserContextCache();
    }
  }
}
