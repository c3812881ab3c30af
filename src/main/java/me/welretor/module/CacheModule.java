/*
 * Builds the CacheManager from the Context passed in at construction. It lists the classes,
 * including the application class, whose fields may receive that CacheManager.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.WelreTorApplication;
import me.welretor.cache.service.CacheManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.util.OldEventPlumber;
import me.welretor.views.SocialAutoCompleteTextView;

@Module(injects = {WelreTorApplication.class, BookMarkerJob.class, SocialAutoCompleteTextView.class, OldEventPlumber.class}, library = true)
public class CacheModule {


    // Passed to the CacheManager constructor; with @Singleton that happens once per graph.
    Context context;

    public CacheModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    CacheManager provideCacheManager() {
        return new CacheManager(context);
    }

}
