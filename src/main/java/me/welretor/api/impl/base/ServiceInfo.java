/*
 * Mutable holder for API endpoint settings: BaseService reads apiUrl in createUrl, apiV2Url in the
 * v2 URL builders and applicationKey in createApplicationV2Url. Each field stays null until its
 * setter is called.
 */
package me.welretor.api.impl.base;

public class ServiceInfo {
	private String apiUrl;
	private String apiNameSpace;
	private String applicationKey;
	private String apiV2Url;

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApiNameSpace() {
		return apiNameSpace;
	}

	public void setApiNameSpace(String apiNameSpace) {
		this.apiNameSpace = apiNameSpace;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getApiV2Url() {
		return apiV2Url;
	}

	public void setApiV2Url(String apiV2Url) {
		this.apiV2Url = apiV2Url;
	}
}
