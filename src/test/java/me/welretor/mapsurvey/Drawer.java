package me.welretor.mapsurvey;

import android.widget.ListView;

import me.welretor.Phone;
import me.welretor.R;
import me.welretor.Server;
import me.welretor.model.Grid;

/** Picks a micro app from the main screen's drawer list, through the list's own click handler. */
final class Drawer {

    private Drawer() {
    }

    /** Phone.signedInTo as Ada, letting the splash screen's 300 ms pass first (a later launch settles sooner). */
    static Phone signedIn() {
        Server.ensureStarted();
        Phone phone = new Phone().launch();
        for (int i = 0; i < 40 && phone.activity().getClass().getSimpleName().startsWith("Splash"); i++) {
            phone.settle();
        }
        return phone.type("Email address", "ada@welretor.example").tap("Continue").type("Password", "ada-pass")
                .tap("Sign in").tap("WelreTor Summit");
    }

    static Phone open(Phone phone, String title) {
        for (int i = 0; i < 40 && phone.activity().findViewById(R.id.navigation_microapps_list) == null; i++) {
            phone.settle();
        }
        ListView list = (ListView) phone.activity().findViewById(R.id.navigation_microapps_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Grid) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return phone.settle();
            }
        }
        throw new AssertionError("no drawer entry " + title + " on " + phone.screen());
    }
}
