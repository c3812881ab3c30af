package me.welretor.leads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.welretor.Phone;
import me.welretor.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A lead Ben scans while his phone has no network waits in the offline queue and is sent when the network is back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZBarScannerView.class)
public class OfflineLeadsTest {

    @Test
    public void aLeadScannedOfflineIsSentWhenTheNetworkIsBack() throws InterruptedException {
        Phone phone = LeadsTest.open("ben", "Lead Scanner");
        // nanoTime makes the badge unique, so a lead from another test or run cannot satisfy the
        // checks below.
        String badge = "offline scan " + System.nanoTime();
        // The finally puts the server back within reach even if the scan throws, so later tests
        // don't run against an unreachable server.
        try {
            phone.network(false).scan(badge);
        } finally {
            Server.reachable(true);
        }
        assertTrue(phone.screen(), phone.screen().contains(badge));
        // the server answers again, but the phone has not heard that its network is back
        assertNull(LeadsTest.onServer(badge));

        // Only once the phone is told its network is back does the offline queue send the lead.
        phone.network(true).settle();
        assertNotNull(LeadsTest.onServer(badge));
    }
}
