/*
 * Setters through which a service receives its endpoint settings and request executor.
 */
package me.welretor.api.impl.base;

import me.welretor.api.RequestExecutor;

public interface IBaseService {
	
	public void setServiceInfo(ServiceInfo support);
	
	public void setRequestsExecutor(RequestExecutor requestsExecutor);
}
