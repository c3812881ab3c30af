package me.welretor.model;

import java.io.Serializable;
import java.util.List;

/**
 * The answers a poll got so far: how many in all, how many for each option, and the users who answered last.
 */
public class PollResponses implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;
    /**
     * These lists have no initial value, so they are null until set or deserialized; callers must
     * check before iterating.
     */
    private List<PollResponseOption> options;
    private List<User> recentUsers;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<PollResponseOption> getOptions() {
        return options;
    }

    public void setOptions(List<PollResponseOption> options) {
        this.options = options;
    }

    public List<User> getRecentUsers() {
        return recentUsers;
    }

    /**
     * The text leaves out recentUsers.
     */
    @Override
    public String toString() {
        return "PollResponses{count=" + count + ", options=" + options + '}';
    }

    /**
     * How many answers one option got
     */
    public static class PollResponseOption implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Read-only: id and count come only from deserialization.
         */
        private String id;
        private int count;

        public String getId() {
            return id;
        }

        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return "PollResponseOption{id='" + id + "', count=" + count + '}';
        }
    }
}
