package me.welretor.cache;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.UserDump;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings the local survey state in line with the survey answers of a user dump:
 * the surveys with an answered question are started, the ones with every question answered complete,
 * and each answered question is remembered so the survey screens skip it.
 */
public class SurveyDataFixer {

    private final List<String> mAnsweredQuestionIds = new ArrayList<>();

    public SurveyDataFixer(UserDump userDump) {
        // A dump without responses leaves the list empty, and then both methods below do nothing.
        List<SurveyQuestionResponse> responses = userDump.getSurveyQuestionResponses();
        if (responses != null) {
            for (SurveyQuestionResponse response : responses) {
                // Disabled responses and blank ids are skipped. A question answered more than once
                // is kept once, in first-seen order.
                if (!response.isDisabled() && StringUtils.isNotBlank(response.getQuestionId())
                        && !mAnsweredQuestionIds.contains(response.getQuestionId())) {
                    mAnsweredQuestionIds.add(response.getQuestionId());
                }
            }
        }
    }

    /**
     * Marks the surveys of the answered questions as started, and as complete when all their questions are answered
     */
    public void updateCompletedAndStartedSurveys(Context context) {
        // With nothing answered, no update runs and no change is broadcast. This also avoids an
        // update URI with an empty id list.
        if (mAnsweredQuestionIds.isEmpty()) {
            return;
        }
        // For example, ["q1", "q2"] becomes "q1,q2".
        String questionIds = StringUtils.join(mAnsweredQuestionIds, ",");
        // The question ids travel in the URI. The values are empty because the update URI itself
        // selects the work.
        context.getContentResolver().update(SurveyTable.buildUpdateCompletedSurveysUri(questionIds, null),
                new ContentValues(), null, null);
        // Both survey URIs are notified so that observers of either list reload.
        context.getContentResolver().notifyChange(SurveyTable.CONTENT_URI, null);
        context.getContentResolver().notifyChange(SurveyTable.GLOBAL_SURVEY_URI, null);
    }

    /**
     * Remembers each answered question so that it is not asked again
     */
    public void markUserQuestionResponsesAsAnswered() {
        for (String questionId : mAnsweredQuestionIds) {
            StateManager.storeSurveyQuestionAnswered(questionId, null);
        }
    }
}
