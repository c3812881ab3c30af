package me.welretor.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An event (an "application" of the server): its name, dates, time zone, icon and, once downloaded, its
 * configuration (micro apps, settings, colours) and the URL of its asset package.
 */
public class Admin extends BaseModel {

    /**
     * Keep fixed: changing it makes already serialized events unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String timeZone;
    private String assetPackageUrl;
    private Configuration configuration;

    /**
     * Sorts the events by start date, the earliest first; events without a start date come last.
     */
    public static void sortEventsByStartDate(List<Admin> events) {
        // A null list is left alone.
        if (events == null) {
            return;
        }
        // Collections.sort is stable, so events with equal or missing start dates keep their
        // relative order.
        Collections.sort(events, new Comparator<Admin>() {
            @Override
            public int compare(Admin lhs, Admin rhs) {
                Date lhsStart = lhs.getStartDate();
                Date rhsStart = rhs.getStartDate();
                if (lhsStart == null && rhsStart == null) {
                    return 0;
                }
                if (lhsStart == null) {
                    // A null start sorts after any date.
                    return 1;
                }
                if (rhsStart == null) {
                    return -1;
                }
                return lhsStart.compareTo(rhsStart);
            }
        });
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * @return the event's time zone id (e.g. "America/Chicago"), used to show session times
     */
    public String getTimeZone() {
        return timeZone;
    }

    public String getAssetPackageUrl() {
        return assetPackageUrl;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        // Leaves out the description, the icon, the asset package URL and the configuration.
        return "Admin{id='" + id + "', name='" + name + "', startDate=" + startDate + ", endDate=" + endDate
                + ", timeZone='" + timeZone + "'}";
    }
}
