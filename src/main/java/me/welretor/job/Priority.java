package me.welretor.job;

/**
 * Priorities of the background jobs: a higher number runs first
 */
public final class Priority {
    /**
     * Used by BookMarkerJob for changes the user makes.
     */
    public static final int HIGH = 1000;

    private Priority() {
    }
}
