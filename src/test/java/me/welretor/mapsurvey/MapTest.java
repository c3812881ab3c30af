/*
 * Covers the venue map screens as "ada" and tests the route finder on its own. boothOfAcmeOnTheMap
 * is the shared start: it opens the map, then the exhibitor list, then Acme's booth. The last test
 * builds booth rectangles directly and calls WayfinderDijkstraImpl.findPath. It scales the
 * returned coordinates by getOpt to compare them with the booths' map units.
 */
package me.welretor.mapsurvey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.welretor.Phone;
import me.welretor.leads.LeadsTest;
import me.welretor.ui.map.ExhibitorBooth;
import me.welretor.ui.map.Wayfinder;
import me.welretor.ui.map.WayfinderDijkstraImpl;
import me.welretor.ui.map.WayfindingMapFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The venue map: booths, levels, the exhibitors of a level, and the route between two booths. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * String.valueOf turns the CharSequence into a String, and turns a null text into "null".
     */
    private static String text(Phone phone, String id) {
        return String.valueOf(((android.widget.TextView) phone.find(id)).getText());
    }

    private static Phone boothOfAcmeOnTheMap() {
        Phone phone = LeadsTest.signIn("ada").drawer("Venue Map");
        // The map opens on the ground floor.
        assertEquals("Ground floor", text(phone, "maps_level_button"));
        phone.menu("Exhibitor list");
        String list = phone.screen();
        assertTrue(list, list.contains("Acme Robotics") && list.contains("Booth A12") && list.contains("Initech Maps"));
        return phone.tap("Acme Robotics");
    }

    @Test
    public void aBoothFoundThroughTheExhibitorListShowsItsHeaderAndInfoAndTheLevelsSwitch() {
        Phone phone = boothOfAcmeOnTheMap();
        String map = phone.screen();
        assertTrue(map, map.startsWith("[MapsActivity]") && map.contains("Booth A12") && map.contains("Directions")
                && phone.find("rating_card_user_rating") != null);

        phone.tap("maps_level_button").tap("Upper floor");
        assertEquals("Upper floor", text(phone, "maps_level_button"));
        assertFalse(phone.screen().contains("Booth A12"));
    }

    @Test
    public void directionsFromAnotherBoothOfTheLevelDrawTheRoute() {
        Phone phone = boothOfAcmeOnTheMap().tap("Directions");
        String picker = phone.screen();
        // From Acme's booth the picker offers Globex Software, and leaves out Acme itself and
        // Initech Maps.
        assertTrue(picker, picker.contains("Globex Software") && !picker.contains("Acme Robotics")
                && !picker.contains("Initech Maps"));
        // a search typed and cleared again leaves the picker's own booths
        picker = phone.type("", "glo").type("", "").screen();
        assertTrue(picker, picker.contains("Globex Software") && !picker.contains("Acme Robotics")
                && !picker.contains("Initech Maps"));

        phone.tap("Globex Software");
        assertEquals(WayfindingMapFragmentActivity.class, phone.activity().getClass());
        // The route counts as found unless the latest toast is the no-route message; no toast at
        // all also passes.
        assertFalse(phone.activity().getString(me.welretor.R.string.no_route_found).equals(ShadowToast.getTextOfLatestToast()));
        String route = phone.screen();
        assertTrue(route, route.contains("[map route]"));
    }

    /**
     * Builds a booth rectangle from its top-left corner and its size, in the same units the route
     * check uses after scaling.
     */
    private static ExhibitorBooth booth(String id, int left, int top, int width, int height) {
        ExhibitorBooth booth = new ExhibitorBooth();
        booth.setBoothId(id);
        booth.setLeft(left);
        booth.setTop(top);
        booth.setWidth(width);
        booth.setHeight(height);
        return booth;
    }

    @Test
    public void theRouteGoesAroundABoothInTheWayAndThereIsNoneWhenTheEndIsWalledOff() {
        ExhibitorBooth from = booth("a", 100, 100, 40, 40);
        ExhibitorBooth to = booth("b", 300, 100, 40, 40);
        // The wall covers x 180 to 240 and y 20 to 320, which lies between from (x 100 to 140) and
        // to (x 300 to 340) across their rows y 100 to 140, so the straight line is blocked.
        ExhibitorBooth between = booth("c", 180, 20, 60, 300);
        List<Wayfinder.Coordinate> path = new WayfinderDijkstraImpl().findPath(from, to, Arrays.asList(from, to, between));
        assertFalse(path.isEmpty());
        int opt = WayfinderDijkstraImpl.getOpt();
        boolean around = false;
        for (Wayfinder.Coordinate c : path) {
            // The path is in grid cells; multiplying by opt gives map units, so if opt were 10,
            // cell (19,33) would be point (190,330), just below the wall.
            int x = c.getX() * opt, y = c.getY() * opt;
            assertFalse("through the booth at " + x + "," + y, x >= 180 && x < 240 && y >= 20 && y < 320);
            // around becomes true once any point passes above the wall (y under 20) or below it (y
            // 320 or more).
            around |= y >= 320 || y < 20;
        }
        assertTrue(around);

        // n (y 40 to 80) and s (y 160 to 200) span x 260 to 380, while w (x 260 to 280) and e (x
        // 360 to 380) span y 60 to 180, closing a ring around to, so findPath returns an empty
        // list.
        List<ExhibitorBooth> walls = Arrays.asList(from, to, booth("n", 260, 40, 120, 40), booth("s", 260, 160, 120, 40),
                booth("w", 260, 60, 20, 120), booth("e", 360, 60, 20, 120));
        assertTrue(new WayfinderDijkstraImpl().findPath(from, to, walls).isEmpty());
    }
}
