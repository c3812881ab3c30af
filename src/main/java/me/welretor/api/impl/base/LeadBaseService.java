/*
 * Sends lead-capture requests: listing, creating and updating leads, and sending or cancelling an
 * information request for an item. Each method builds its URL with createApiV2Url and serializes
 * any body with Gson using upper-camel-case keys. It then gives the method code, body, URL,
 * lead-list parser, USER_PASSWORD_TOKEN signing and the caller's callback to ApiRequestBuilder and
 * calls execute. No method returns a value; results go to the NetworkRequestCallBack, which is
 * typed as a list of leads in every case.
 */
package me.welretor.api.impl.base;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.RequestInformationRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Lead;
import me.welretor.model.LeadExclusionStratergy;

public class LeadBaseService extends BaseService {
	/**
	 * Path prefix shared by the lead URLs; LEADS_URL resolves to "leadcapture/leads".
	 */
	private static final String BASE_LEAD_SERVICE_URL = "leadcapture";
	public static final String LEADS_URL = BASE_LEAD_SERVICE_URL + "/leads";
	/**
	 * createApiV2Url fills the %s with the lead id, giving for example "leadcapture/leads/42".
	 */
	private final String LEADS_BY_ID_URL = BASE_LEAD_SERVICE_URL
			+ "/leads/%s";
	/**
	 * The %s takes the item id; send and cancel use this same path and differ only by method code.
	 */
	private static final String REQUEST_INFO_URL = "items/%s/leads";

	/**
	 * LEADS_URL is also the StateManager sync-group key, so only the sync time stored under that
	 * key sets the modifiedSince filter.
	 */
	public void getAllLeads(NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
		// The (Object) null cast yields a one-element argument array, so createApiV2Url still
		// formats; this path has no placeholders, so the value goes unused.
		String url = createApiV2Url(LEADS_URL, (Object) null);
		url = appendModifiedSince(url, LEADS_URL);
		// method 0: GET
		ApiRequest<List <Lead>> request = new ApiRequestBuilder<List <Lead>>().setMethod(0).setUrl(url).setParser(createLeadListParser()).setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN).setNetworkRequestCallBack(networkRequestCallBack).build();
		request.execute();
	}

	/**
	 * Fields that LeadExclusionStratergy excludes are left out of the JSON body; the response is
	 * parsed as a lead list, as in the other calls.
	 */
	public void createLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
		final String url = createApiV2Url(LEADS_URL, (Object) null);
		Gson gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setExclusionStrategies(new LeadExclusionStratergy()).create();
		String json = gsonBuilder.toJson(lead, Lead.class);
		ApiRequest<List <Lead>> request = new ApiRequestBuilder<List <Lead>>().setMethod(1).setBody(json).setUrl(url).setParser(createLeadListParser()).setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN).setNetworkRequestCallBack(networkRequestCallBack).build();
		request.execute();
	}

	/**
	 * The lead's id forms the path, so it must be set; a null id would be formatted as the text
	 * "null".
	 */
	public void updateLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
		final String url = createApiV2Url(LEADS_BY_ID_URL,
				lead.getId());
		Gson gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setExclusionStrategies(new LeadExclusionStratergy()).create();
		String json = gsonBuilder.toJson(lead, Lead.class);
		// method 2: PUT
		ApiRequest<List <Lead>> request = new ApiRequestBuilder<List <Lead>>().setMethod(2).setBody(json).setUrl(url).setParser(createLeadListParser()).setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN).setNetworkRequestCallBack(networkRequestCallBack).build();
		request.execute();
	}
	
	/**
	 * The body is a RequestInformationRequest whose notes are set to an empty string and
	 * serialized with upper-camel-case keys.
	 */
	public void sendInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
		String url = createApiV2Url(REQUEST_INFO_URL, itemId);
		Gson gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
		RequestInformationRequest requestBody = new RequestInformationRequest();
		requestBody.setNotes("");
		String json = gsonBuilder.toJson(requestBody, RequestInformationRequest.class);
		ApiRequest<List <Lead>> request = new ApiRequestBuilder<List <Lead>>().setMethod(1).setBody(json).setUrl(url).setParser(createLeadListParser()).setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN).setNetworkRequestCallBack(networkRequestCallBack).build();
		request.execute();
	}
	
	public void cancelInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
		String url = createApiV2Url(REQUEST_INFO_URL, itemId);
		// method 3: DELETE
		ApiRequest<List <Lead>> request = new ApiRequestBuilder<List <Lead>>().setMethod(3).setUrl(url).setParser(createLeadListParser()).setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN).setNetworkRequestCallBack(networkRequestCallBack).build();
		request.execute();
	}	
	
	/**
	 * All five lead requests parse their response with this as ApiResponse<List<Lead>>.
	 */
	public BaseJsonParser<List<Lead>> createLeadListParser() {
		return new BaseJsonParser<List<Lead>>() {

			@Override
			public ApiResponse<List<Lead>> parse(InputStream response) throws ResponseException {
				return parseJSONv2(response, new TypeToken<ApiResponse<List<Lead>>>() {
				}.getType());
			}
		};
	}
}
