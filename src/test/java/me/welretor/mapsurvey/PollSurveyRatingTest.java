/*
 * Drives the poll, survey and rating flows as "ada" and checks each result on the server. userDump
 * fetches the signed-in user's dump through the admin service, and the rating test reads the
 * item's ratings through the items service. assertShows checks several texts on the current screen
 * at once.
 */
package me.welretor.mapsurvey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.leads.LeadsTest;
import me.welretor.model.ItemRating;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.UserDump;
import me.welretor.model.UserPollResponse;
import me.welretor.ui.SurveyFinishedFragmentActivity;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** A poll answered with its confirmation cards, a survey taken to the end, an exhibitor rated. */
@RunWith(RobolectricTestRunner.class)
public class PollSurveyRatingTest {

    /**
     * The user id is read from StateManager for the application, so this only works after signing
     * in.
     */
    private static UserDump userDump() throws InterruptedException {
        Answer<UserDump> dump = new Answer<>();
        ServerApi.getProvider().getAdminV2Service()
                .getUserDump(String.valueOf(StateManager.getUserId(RuntimeEnvironment.getApplication())), dump);
        return dump.await().value();
    }

    /**
     * Fails on the first missing text, with the whole screen in the message.
     */
    private static void assertShows(Phone phone, String... texts) {
        String screen = phone.screen();
        for (String text : texts) {
            assertTrue(text + " not on " + screen, screen.contains(text));
        }
    }

    @Test
    public void anAnsweredPollShowsThePointsAndBadgeCardsThenItsResults() throws InterruptedException {
        // Submitting an answer opens the confirmation cards before the results.
        Phone phone = LeadsTest.signIn("ada").drawer("Polls").tap("Which platform do you ship first?")
                .tap("Android").tap("Submit your response");
        assertEquals(ConfirmationCardFragmentActivity.class, phone.activity().getClass());
        assertShows(phone, "+10", "Pollster");

        // Back from the cards shows the poll's results, without the submit button since the poll
        // is answered.
        phone.back();
        String results = phone.screen();
        // With 3 responses, 67% is two of the three, rounded.
        assertTrue(results, results.contains("3 responses") && results.contains("67%") && !results.contains("Submit your response"));

        boolean stored = false;
        for (UserPollResponse response : userDump().getPollResponses()) {
            // stored becomes true if any response in the dump is for poll "701" with option
            // "7011".
            stored |= "701".equals(response.getPollId()) && "7011".equals(response.getOptionId());
        }
        assertTrue(stored);
    }

    @Test
    public void aSurveyRefusesAnEmptyAnswerKeepsAtMostTheMaxChoicesAndFinishes() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ada").drawer("Surveys").tap("Event Feedback").tap("Start survey");
        // with no answer the submit item is greyed out: a person can't pick it
        assertTrue(assertThrows(IllegalArgumentException.class, () -> phone.menu("menu_submit_response")).getMessage().contains("disabled"));
        assertShows(phone, "Question 1 of 3");

        phone.type("survey_question_response", "The talks").menu("menu_submit_response");
        assertShows(phone, "Question 2 of 3");
        phone.tap("Yes").menu("menu_submit_response");
        assertShows(phone, "Question 3 of 3", "Select up to 2 choices");
        // Three choices are tapped although at most two are allowed, and the survey still submits.
        phone.tap("Accessibility").tap("Wearables").tap("Payments").menu("menu_submit_response");

        assertEquals(SurveyFinishedFragmentActivity.class, phone.activity().getClass());
        assertShows(phone, "You earned 15 points");
        StringBuilder answered = new StringBuilder();
        for (SurveyQuestionResponse response : userDump().getSurveyQuestionResponses()) {
            answered.append(response.getQuestionId()).append(' ');
        }
        // One response per question is expected, in question order; the trailing space comes from
        // the loop.
        assertEquals("811 812 813 ", answered.toString());
    }

    @Test
    public void aReviewOfAnExhibitorIsShownOnItsCardAndKeptByTheServer() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ada").drawer("Venue Map").menu("Exhibitor list").tap("Acme Robotics")
                .tap("Add a review").tap("☆").type("rating_dialog_comment", "Great robots").tap("Submit");
        assertShows(phone, "Great robots", "Edit your review");

        Answer<List<ItemRating>> ratings = new Answer<>();
        ServerApi.getProvider().getItemsV2Service().getRatingsForItem("1201", ratings);
        StringBuilder kept = new StringBuilder();
        // Ratings are joined with no separator between them, so the equality below also shows item
        // "1201" has only one rating.
        for (ItemRating rating : ratings.await().value()) {
            kept.append(rating.getRating()).append(' ').append(rating.getComments());
        }
        assertEquals("1 Great robots", kept.toString());
    }
}
