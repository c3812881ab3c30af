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

    /**
     * The field names become the JSON keys, so renaming a field changes what the server receives.
     */
    private String metricType;
    private String identifier;
    /**
     * LinkedHashMap keeps the metadata in insertion order, which is also their order in the JSON.
     */
    private Map<String, Object> metadata = new LinkedHashMap<>();
    private Date created;
    private String sessionId;
    private String userId;
    private String applicationId;

    /**
     * Package-private, so metrics are made only in this package, through MetricBuilder.
     */
    Metric() {
    }

    /**
     * Sends the metric (or keeps it until it can be sent)
     */
    public void track() {
        DDTrackerService.getInstance().track(this);
    }

    void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void putMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    void setCreated(Date created) {
        this.created = created;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        // Used when the JSON cannot be written. userId and applicationId are left out.
        return "Metric{metricType='" + metricType + "', identifier='" + identifier + "', metadata=" + metadata
                + ", created=" + created + ", sessionId='" + sessionId + "'}";
    }
}
