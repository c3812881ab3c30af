package me.welretor.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the server confirms after an action that earns points: the user's new score, the leader's score,
 * the points awarded and the badges won. It comes in the "Confirmation" of the response envelope.
 */
public class Confirmation implements Serializable {

    private static final long serialVersionUID = 1L;

    private int score;
    private int leaderScore;
    private List<Badge> badges;
    private List<PointAward> pointAwards;

    public int getScore() {
        return score;
    }

    public int getLeaderScore() {
        return leaderScore;
    }

    /**
     * @return true when the user has at least the leader's score
     */
    public boolean isLeader() {
        // A tie counts as leading, and so do two zero scores (0 >= 0).
        return score >= leaderScore;
    }

    /**
     * May be null; nothing here defaults it to an empty list. The same goes for the point awards.
     */
    public List<Badge> getBadges() {
        return badges;
    }

    public List<PointAward> getPointAwards() {
        return pointAwards;
    }

    @Override
    public String toString() {
        return "Confirmation{score=" + score + ", leaderScore=" + leaderScore + ", badges=" + badges
                + ", pointAwards=" + pointAwards + '}';
    }
}
