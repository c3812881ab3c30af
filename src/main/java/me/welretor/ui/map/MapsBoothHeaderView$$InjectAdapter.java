/*
 * Dagger binding that fills the injected job-manager field of MapsBoothHeaderView. attach looks up
 * the ApiJobManager binding through the Linker, getDependencies reports it as a members-injection
 * dependency, and injectMembers writes its instance into the view; attach must run before
 * injectMembers.
 */
package me.welretor.ui.map;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import me.welretor.job.ApiJobManager;

public final class MapsBoothHeaderView$$InjectAdapter extends Binding<MapsBoothHeaderView> implements MembersInjector<MapsBoothHeaderView> {
  private Binding<ApiJobManager> mApiJobManager;

  public MapsBoothHeaderView$$InjectAdapter() {
    // The null provide key and false singleton flag make this a members-only binding: it injects
    // an existing view rather than constructing one.
    super(null, "members/me.welretor.ui.map.MapsBoothHeaderView", false, MapsBoothHeaderView.class);
  }

  @Override
  public void attach(Linker linker) {
    mApiJobManager = (Binding<ApiJobManager>) linker.requestBinding("me.welretor.job.ApiJobManager", MapsBoothHeaderView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mApiJobManager);
  }

  @Override
  public void injectMembers(MapsBoothHeaderView object) {
    object.mApiJobManager = mApiJobManager.get();
  }

}
