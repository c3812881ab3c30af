package me.welretor.people;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.api.ServerApi;
import me.welretor.leads.LeadsTest;
import me.welretor.model.User;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Profiles, people, friends, leaderboard and badges, from the drawer as Ben. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private static boolean follows(String userId, String followedId) throws InterruptedException {
        Answer<List<User>> answer = new Answer<>();
        ServerApi.getProvider().getUserV2Service().getFollowing(userId, answer);
        for (User user : answer.await().value()) {
            if (followedId.equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePeopleListOpensAnAttendeeWhoIsFollowedAndUnfollowedOnTheServer() throws InterruptedException {
        Phone phone = LeadsTest.drawer(LeadsTest.signIn("ben"), "People");
        assertTrue(phone.screen(), phone.screen().contains("Founder, Initech Maps") && phone.screen().contains("Farah Ghani"));
        phone.tap("Dan Evans");
        assertEquals(ProfileDisplayFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("About") && phone.screen().contains("Networking"));
        phone.menu("menu_follow");
        assertTrue(follows("102", "104"));
        phone.menu("menu_follow");
        assertTrue(!follows("102", "104"));
    }

    @Test
    public void theLeaderboardListsTheScoresHighestFirst() {
        String screen = LeadsTest.drawer(LeadsTest.signIn("ben"), "Leaderboard").screen();
        assertTrue(screen, screen.contains("Chloe Diaz") && screen.contains("All groups"));
        int previous = Integer.MAX_VALUE;
        for (String line : screen.split("\n")) {
            if (line.trim().matches("\\d+")) {
                assertTrue(screen, Integer.parseInt(line.trim()) <= previous);
                previous = Integer.parseInt(line.trim());
            }
        }
    }

    @Test
    public void badgesListsTheEventsBadges() {
        String screen = LeadsTest.drawer(LeadsTest.signIn("ben"), "Badges").screen();
        assertTrue(screen, screen.contains("Deal Maker") && screen.contains("Captured a lead."));
    }
}
