/*
 * Dagger member-injection binding for OldEventPlumber. attach asks the linker for the CacheManager
 * binding, getDependencies reports it so the graph can link it, and injectMembers assigns the
 * resolved instance to the package-visible mCacheManager field. attach must run before
 * injectMembers, because until then the binding field is null.
 */
package me.welretor.util;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import me.welretor.cache.service.CacheManager;

public final class OldEventPlumber$$InjectAdapter extends Binding<OldEventPlumber> implements MembersInjector<OldEventPlumber> {

    private Binding<CacheManager> mCacheManager;

    public OldEventPlumber$$InjectAdapter() {
        super(null, "members/me.welretor.util.OldEventPlumber", false, OldEventPlumber.class);
    }

    @Override
    public void attach(Linker linker) {
        mCacheManager = (Binding<CacheManager>) linker.requestBinding(
                "me.welretor.cache.service.CacheManager", OldEventPlumber.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mCacheManager);
    }

    @Override
    public void injectMembers(OldEventPlumber object) {
        object.mCacheManager = mCacheManager.get();
    }
}
