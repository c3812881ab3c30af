/*
 * Sends one queued lead to the server and reports the outcome to a TaskCallback. execute calls
 * ServerApi.updateLead when the lead already has a non-blank server id and createLead otherwise.
 * The nested callback forwards success with the response list, and server errors and no-network
 * errors both as onTaskFailed, always passing back the same lead as the task object.
 */
package me.welretor.util.offline;

import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Lead;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class LeadTask {

    private final Lead lead;

    public LeadTask(Lead lead) {
        this.lead = lead;
    }

    public void execute(TaskCallback taskCallback) {
        if (StringUtils.isNotBlank(lead.getId())) {
            ServerApi.updateLead(lead, new LeadNetWorkCallBack(taskCallback, this.lead));
        } else {
            ServerApi.createLead(lead, new LeadNetWorkCallBack(taskCallback, this.lead));
        }
    }

    /**
     * Holds the callback and lead so each result reaches the caller together with the lead it
     * belongs to.
     */
    static class LeadNetWorkCallBack extends NetworkRequestCallBack<List<Lead>> {

        private TaskCallback sTaskCallback;
        private Lead sLead;

        LeadNetWorkCallBack(TaskCallback taskCallback, Lead lead) {
            this.sTaskCallback = taskCallback;
            this.sLead = lead;
        }

        @Override
        protected void handleResponse(ApiResponse<List<Lead>> response) {
            sTaskCallback.onSuccess(response.getValue(), sLead);
        }

        @Override
        protected void handleServerError(ResponseException ex) {
            // The superclass handling runs first, then the error is logged and reported as a
            // failure.
            super.handleServerError(ex);
            DDLog.e("CacheBound", "Execute Lead", ex);
            sTaskCallback.onTaskFailed(ex, sLead);
        }

        @Override
        protected void handleNoNetwork(ResponseException e) {
            super.handleNoNetwork(e);
            sTaskCallback.onTaskFailed(e, sLead);
        }
    }
}
