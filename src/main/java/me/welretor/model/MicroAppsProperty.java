/*
 * Pairs the micro app that a grid url resolves to with the id taken from that url, as Grid's url
 * parsing fills them.
 */
package me.welretor.model;

import me.welretor.api.MicroApps;

public class MicroAppsProperty {

  private MicroApps microApps;
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public MicroApps getMicroApps() {
    return microApps;
  }

  public void setMicroApps(MicroApps microApps) {
    this.microApps = microApps;
  }

}
