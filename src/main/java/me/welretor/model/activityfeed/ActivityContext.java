package me.welretor.model.activityfeed;

import java.io.Serializable;
import java.util.List;

import me.welretor.model.Poll;
import me.welretor.model.RatingsToComplete;
import me.welretor.model.Satisfaction;
import me.welretor.model.SurveyToComplete;
import me.welretor.ui.agenda.UpcomingSessions;

/**
 * What a card of the feed shows besides its target: the poll of a poll card, the upcoming bookmarked sessions,
 * the surveys and ratings still to do, the satisfaction question
 */
public class ActivityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No field has an initial value. Whatever the server left out is null, and surveysToComplete
     * is then null, not empty.
     */
    private Poll poll;
    private UpcomingSessions favorite;
    private List<SurveyToComplete> surveysToComplete;
    private RatingsToComplete ratingsToComplete;
    private Satisfaction satisfaction;

    public Poll getPoll() {
        return poll;
    }

    public UpcomingSessions getFavorite() {
        return favorite;
    }

    public List<SurveyToComplete> getSurveysToComplete() {
        return surveysToComplete;
    }

    public RatingsToComplete getRatingsToComplete() {
        return ratingsToComplete;
    }

    public Satisfaction getSatisfaction() {
        return satisfaction;
    }
}
