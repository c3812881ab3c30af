package me.welretor.analytics;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event the app reports: what kind it is (metric type: "view", "action", "impression", "state",
 * "session" ...), what it is about (identifier, e.g. "agenda" or "likeButton"), its details (metadata), when it
 * happened and in which session, event and for which user. Made by {@link MetricBuilder}; {@link #track()} hands
 * it to {@link DDTrackerService}, which sends it to the server (utilities/metrics).
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricType;
    private String identifier;
    private Map<String, Object> metadata = new LinkedHashMap<>();
    private Date created;
    private String sessionId;
    private String userId;
    private String applicationId;

    Metric() {
    }

    /**
     * Sends the metric (or keeps it until it can be sent)
     */
    public void track() {
        DDTrackerService.getInstance().track(this);
    }

    public String getMetricType() {
        return metricType;
    }

    void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    void putMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    public Date getCreated() {
        return created;
    }

    void setCreated(Date created) {
        this.created = created;
    }

    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        return "Metric{metricType='" + metricType + "', identifier='" + identifier + "', metadata=" + metadata
                + ", created=" + created + ", sessionId='" + sessionId + "'}";
    }
}
