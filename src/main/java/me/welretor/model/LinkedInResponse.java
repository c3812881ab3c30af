/*
 * Holds a LinkedIn profile read from JSON, with nested types mirroring its nested objects:
 * PictureUrls and Positions each wrap a values list, and a Position points to a Company.
 * getCurrentPosition reduces a Positions list to one CurrentPosition carrying just a company name
 * and a job title.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The LinkedIn profile (people/~ in JSON) of the user who linked the account: name, positions, pictures and
 * public profile URL.
 */
public class LinkedInResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    private String pictureUrl;
    private PictureUrls pictureUrls;
    private Positions positions;
    private String publicProfileUrl;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * @return the original-size pictures; never null
     */
    public PictureUrls getPictureUrls() {
        // The fallback wrapper has an empty, not null, list, so callers can iterate its values
        // directly; it is not stored, so each call without pictures builds a new one.
        return pictureUrls != null ? pictureUrls : new PictureUrls();
    }

    public Positions getPositions() {
        return positions;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    /**
     * @return the current position among the given ones (the first marked current, else the first one),
     * or null when there is none
     */
    public CurrentPosition getCurrentPosition(Positions positions) {
        // Works on the positions passed in, not on this object's own field; a null wrapper, a null
        // list or an empty list all give null.
        if (positions == null || positions.getValues() == null || positions.getValues().isEmpty()) {
            return null;
        }
        // Example: positions [A not current, B current, C current] give B, the first current one;
        // [A, B] with none current give A.
        Position chosen = null;
        for (Position position : positions.getValues()) {
            if (position != null && position.isCurrent()) {
                chosen = position;
                break;
            }
        }
        if (chosen == null) {
            chosen = positions.getValues().get(0);
        }
        // Reached when no position is current and the first entry of the list is null.
        if (chosen == null) {
            return null;
        }
        // A position without a company gives a null company name; the title is passed through as
        // is.
        return new CurrentPosition(chosen.getCompany() != null ? chosen.getCompany().getName() : null, chosen.getTitle());
    }

    public static class PictureUrls implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty list, so the wrapper built in getPictureUrls has no pictures rather
         * than a null list.
         */
        private List<String> values = new ArrayList<>();

        public List<String> getValues() {
            return values;
        }
    }

    public static class Positions implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Position> values;

        public List<Position> getValues() {
            return values;
        }
    }

    public static class Position implements Serializable {
        private static final long serialVersionUID = 1L;

        private String title;
        private boolean isCurrent;
        private Company company;

        public String getTitle() {
            return title;
        }

        public boolean isCurrent() {
            return isCurrent;
        }

        public Company getCompany() {
            return company;
        }
    }

    public static class Company implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * The company and job title of the user's current position
     */
    public static class CurrentPosition implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String comapany;
        private final String job;

        public CurrentPosition(String company, String job) {
            this.comapany = company;
            this.job = job;
        }

        public String getComapany() {
            return comapany;
        }

        public String getJob() {
            return job;
        }
    }
}
