/*
 * Supplies the UserContextCache that PollFragment receives, taking it from
 * UserContextCacheImpl.getInstance() instead of constructing one. @Singleton makes the graph reuse
 * the first result.
 */
package me.welretor.module;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.ui.poll.PollFragment;

@Module(injects = PollFragment.class, library = true)
public class AppModule {

    public AppModule() {
        super();
    }

    @Singleton
    @Provides
    UserContextCache provideUserContextCache() {
        return UserContextCacheImpl.getInstance();
    }
}
