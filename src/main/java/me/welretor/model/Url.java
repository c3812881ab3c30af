package me.welretor.model;

import java.io.Serializable;

/**
 * The {@link Url} class is a Serializable object that represents a Url in WelreTor Data
 * 
 *
 */
public class Url implements Serializable {

	/**
	 * Holds one URL per platform. No serialVersionUID is declared, so the computed default changes
	 * whenever the class changes.
	 */
	private String iPhone;
	private String android;

	public String getiPhone() {
		return iPhone;
	}
	public void setiPhone(String iPhone) {
		this.iPhone = iPhone;
	}
	public String getAndroid() {
		return android;
	}
	public void setAndroid(String android) {
		this.android = android;
	}

}
