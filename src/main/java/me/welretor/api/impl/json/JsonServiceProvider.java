/*
 * Supplies the JSON flavour of the service set, handing the request executor and service info to
 * ServiceProvider and overriding each factory hook with a plain no-argument construction. Every
 * hook returns a new instance on each call, and none of them receives the executor or service info
 * directly. The hook named createSocialV2Service builds a MetadataTagsV2Service. Whatever the
 * superclass does with the executor and these instances is left to ServiceProvider.
 */
package me.welretor.api.impl.json;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.BoothV2Service;
import me.welretor.api.model.v2.services.ItemsV2Service;
import me.welretor.api.model.v2.services.MetadataTagsV2Service;
import me.welretor.api.model.v2.services.NotificationService;
import me.welretor.api.model.v2.services.SurveysV2Service;
import me.welretor.api.model.v2.services.UserV2Service;
import me.welretor.api.model.v2.services.UtilitiesService;

public class JsonServiceProvider extends ServiceProvider {

	public JsonServiceProvider(RequestExecutor executor, ServiceInfo service) {
		super(executor, service);
	}

	@Override
	protected SurveysV2Service createSurveyService() {
		return new SurveysV2Service();
	}

	@Override
	protected LeadBaseService createLeadBaseService() {
		return new LeadBaseService();
	}

	@Override
	protected AdminV2Service createAdminV2Service() {
		return new AdminV2Service();
	}

	@Override
	protected MetadataTagsV2Service createSocialV2Service() {
		return new MetadataTagsV2Service();
	}

	@Override
	protected UserV2Service createUserV2Service() {
		return new UserV2Service();
	}

	@Override
	protected ItemsV2Service createItemsV2Service() {
		return new ItemsV2Service();
	}

	@Override
	protected UtilitiesService createUtilitiesService() {
		return new UtilitiesService();
	}

	@Override
	protected NotificationService createNotificationService() {
		return new NotificationService();
	}
	@Override
	protected BoothV2Service createBoothV2Service() {
		return new BoothV2Service();
	}
}
