package me.welretor.leads;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import me.welretor.Phone;
import me.welretor.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lead Ben scans while his phone has no network waits in the offline queue and is sent when the network is back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZBarScannerView.class)
public class OfflineLeadsTest {

    @Test
    public void aLeadScannedOfflineIsSentWhenTheNetworkIsBack() throws InterruptedException {
        Phone phone = LeadsTest.open("ben", "Lead Scanner");
        String badge = "offline scan " + System.nanoTime();
        try {
            network(false);
            LeadsTest.scan(phone, badge);
        } finally {
            Server.reachable(true);
        }
        assertTrue(phone.screen(), phone.screen().contains(badge));
        // the server answers again, but the phone has not heard that its network is back
        assertNull(LeadsTest.onServer(badge));

        network(true);
        phone.settle();
        assertNotNull(LeadsTest.onServer(badge));
    }

    /** The phone's network goes down or comes back: requests fail or get through, and the system says so. */
    private static void network(boolean up) {
        Server.reachable(up);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }
}
