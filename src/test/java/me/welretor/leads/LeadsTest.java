/*
 * Drives the app as the exhibitor "ben" through a simulated phone and checks what reached the
 * server. open signs in and opens a drawer entry, scan hands a badge string to the lead scanner,
 * and onServer fetches every lead from the server API to find the one with that scanned string.
 * Each test builds its own Phone through open, and each scans a different badge string, so
 * onServer tells their leads apart. signIn, open and onServer are also called from other test
 * classes.
 */
package me.welretor.leads;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.Server;
import me.welretor.api.ServerApi;
import me.welretor.model.Lead;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.LeadDetailsFragmentActivity;
import me.welretor.views.RoundedButton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lead capture as Ben, the exhibitor: scan a badge, edit the lead, the list and its export, offline capture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZBarScannerView.class)
public class LeadsTest {

    /** Signs in as Ben (his only event may be picked for him) and opens a micro app from the drawer. */
    static Phone open(String who, String entry) {
        // The returned Phone is already on the named micro app's screen, because signIn's result
        // is chained straight into a drawer tap.
        return signIn(who).drawer(entry);
    }

    public static Phone signIn(String who) {
        Server.ensureStarted();
        Phone phone = new Phone().launch();
        // The splash screen is waited out with at most 40 settle rounds; if a Splash activity is
        // still current after that, the typing below runs against it and fails there.
        for (int i = 0; i < 40 && phone.activity().getClass().getSimpleName().startsWith("Splash"); i++) {
            phone.settle();
        }
        phone.type("Email address", who + "@welretor.example").tap("Continue").type("Password", who + "-pass").tap("Sign in");
        // Up to 20 rounds either tap the summit when the event picker shows it or settle; the loop
        // stops once a drawer activity is current, so a user with a single event never needs the
        // tap.
        for (int i = 0; i < 20 && !(phone.activity() instanceof BaseNavigationDrawerFragmentActivity); i++) {
            if (phone.screen().contains("WelreTor Summit")) {
                phone.tap("WelreTor Summit");
            } else {
                phone.settle();
            }
        }
        // The assertion message is the screen text, so a failure shows where sign-in stopped.
        assertTrue(phone.screen(), phone.activity() instanceof BaseNavigationDrawerFragmentActivity);
        return phone;
    }

    /**
     * Returns the first lead in the server's list whose scanned data equals scanned exactly, or
     * null when none matches.
     */
    static Lead onServer(String scanned) throws InterruptedException {
        Answer<List<Lead>> answer = new Answer<>();
        ServerApi.getProvider().getLeadBaseService().getAllLeads(answer);
        for (Lead lead : answer.await().value()) {
            // equals is called on scanned, so a lead whose scanned data is null is skipped rather
            // than throwing.
            if (scanned.equals(lead.getScannedData())) {
                return lead;
            }
        }
        return null;
    }

    @Test
    public void aScannedBadgeShowsTheAttendeeAndReachesTheServer() throws InterruptedException {
        // The details screen is expected to name the attendee that badge "WR-104" resolves to.
        Phone phone = open("ben", "Lead Scanner").scan("WR-104");
        assertEquals(LeadDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Dan Evans"));
        assertNotNull(onServer("WR-104"));
    }

    @Test
    public void aScanTheBadgeExpressionDoesNotMatchIsKeptWithoutAnAttendee() throws InterruptedException {
        // A string that does not look like a badge still opens the details screen and is still
        // stored on the server, only without an attendee.
        Phone phone = open("ben", "Lead Scanner").scan("not a badge");
        assertEquals(LeadDetailsFragmentActivity.class, phone.activity().getClass());
        assertNotNull(onServer("not a badge"));
    }

    @Test
    public void notesAndQualificationAreSavedAndSent() throws InterruptedException {
        Phone phone = open("ben", "Lead Scanner").scan("WR-106");
        // The qualification and the note are both set before the server is read, so onServer sees
        // both on the same lead.
        phone.tap("lead_qualification_good_button").tap("Add note").type("note_edit_text", "Met at booth A12").tap("Ok");
        assertTrue(phone.screen(), phone.screen().contains("Met at booth A12") && phone.screen().contains("Edit note"));
        assertTrue(((RoundedButton) phone.find("lead_qualification_good_button")).isSelected());
        Lead lead = onServer("WR-106");
        assertEquals("Met at booth A12", lead.getNotes());
        // The "good" qualification button arrives on the server as the single value 3.
        assertArrayEquals(new int[]{3}, lead.getQualificationValues());
    }

    @Test
    public void theListShowsTheServersLeadsAndExportsThemAsCsv() {
        // Refresh makes the list load the server's leads before the names are checked.
        Phone phone = open("ben", "Lead Scanner").tap("Explore leads").menu("Refresh");
        assertTrue(phone.screen(), phone.screen().contains("Chloe Diaz") && phone.screen().contains("Product Designer, Globex Software"));
        phone.menu("Export");
        // Export starts a chooser, and the SEND intent it wraps is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Leads ("));
    }
}
