package me.welretor.analytics;

import android.content.Context;

import java.util.Date;

import me.welretor.EventConfigManager;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the metrics the screens report:
 * {@code MetricBuilder.create().setMetricType("view").setIdentifier("agenda").addMetadata("ListId", id).track();}
 * The metric gets the time, the current metric session, the signed-in user and the current event when it is built.
 */
public class MetricBuilder {

    private final Metric mMetric;

    /**
     * One Metric per builder. Repeated build() calls return the same object.
     */
    private MetricBuilder() {
        mMetric = new Metric();
    }

    public static MetricBuilder create() {
        return new MetricBuilder();
    }

    /**
     * @param metricType the kind of metric: "view", "action", "impression", "state", "session" ...
     */
    public MetricBuilder setMetricType(String metricType) {
        mMetric.setMetricType(metricType);
        return this;
    }

    /**
     * @param identifier what the metric is about, e.g. the screen or the button
     */
    public MetricBuilder setIdentifier(String identifier) {
        mMetric.setIdentifier(identifier);
        return this;
    }

    /**
     * Adds a detail; a later value for the same key replaces the earlier one. Values may be null, strings, numbers,
     * booleans or objects (lists of TrackerHelper.Tracked* objects ...), which are sent as JSON.
     */
    public MetricBuilder addMetadata(String key, Object value) {
        // Blank keys are dropped without notice.
        if (StringUtils.isNotBlank(key)) {
            mMetric.putMetadata(key, value);
        }
        return this;
    }

    /**
     * @return the metric, stamped with the time, session, user and event
     */
    public Metric build() {
        // The stamps are taken at build, not at create. Building twice restamps the same metric.
        mMetric.setCreated(new Date());
        Context context = WelreTorApplication.getInstance();
        // Before the application exists, the metric goes out without session, user and event.
        if (context != null) {
            mMetric.setSessionId(MetricSessionHandler.getInstance(context).getSessionId());
            mMetric.setUserId(StateManager.getUserId(context));
            String applicationId = EventConfigManager.getInstance(context).getEventConfig().getId();
            // A blank event id is sent as JSON null.
            mMetric.setApplicationId(StringUtils.isNotBlank(applicationId) ? applicationId : null);
        }
        return mMetric;
    }

    /**
     * Builds the metric and sends it
     */
    public void track() {
        build().track();
    }
}
