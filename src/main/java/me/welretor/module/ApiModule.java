/*
 * Tells the graph how to build the poll and activity feed services. Each method returns a fresh
 * implementation, and @Singleton makes the graph call it only once per graph, so every injection
 * point shares that instance.
 */
package me.welretor.module;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.PollService;
import me.welretor.api.model.v2.services.impl.ActivityFeedV2ServiceImpl;
import me.welretor.api.model.v2.services.impl.PollServiceImpl;

@Module(injects = {
        ServiceProvider.class, JsonServiceProvider.class

}, library = true)
public class ApiModule {

    @Provides
    @Singleton
    PollService providePollService() {
        return new PollServiceImpl();
    }

    @Provides
    @Singleton
    ActivityFeedV2Service provideActivityFeedV2Service() {
        return new ActivityFeedV2ServiceImpl();
    }
}
