/*
 * Turns a route string into a typed Route model and then into an Android Intent for the screen
 * that handles that route. getIntentFromRoute first calls getRouteModelFromRoute, which splits the
 * string on slashes and reads a scheme, a type segment and optional id segments. The resulting
 * type then picks which activity's intent is built. Parsing never throws to the caller: failures
 * are logged and become the ERROR type, which opens an error screen carrying the raw route.
 */
package me.welretor.api.impl.util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import me.welretor.StateManager;
import me.welretor.ibeacon.ShowupAndShowItemActionActivity;
import me.welretor.model.ListConfig;
import me.welretor.model.Route;
import me.welretor.ui.AboutConfirmationFragmentActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.BookmarksFragmentActivity;
import me.welretor.ui.LeaderboardActivity;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.FileLinksListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import me.welretor.ui.phone.PhotoFeedFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.poll.PollFragmentActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static methods; no state is kept between calls.
 */
public class RouteHelper
{
    public static Route getRouteModelFromRoute(String route) {
        Route routeModel = new Route();
        routeModel.setItemId(route);
        if (route != null && route.length() > 0) {
            String[] splitRoute = route.split("/+");
            // A route with no slash at all gives one segment and skips all parsing here.
            if (splitRoute.length >= 2) {
                try {
                    if (splitRoute[0].toLowerCase(Locale.US).startsWith("http")) {
                        // Matching is by prefix, so http and https both land here. The full
                        // original string, not a segment, is kept as the id so the URL opens
                        // intact.
                        routeModel.setType(Route.RouteType.WEB);
                        routeModel.setItemId(route);
                    } else if (splitRoute[0].toLowerCase(Locale.US).startsWith("tt")
                            || splitRoute[0].toLowerCase(Locale.US).startsWith("dd")) {
                        // tt and dd schemes share this path. The second segment names the route
                        // type and is handed to the model as a string.
                        routeModel.setType(splitRoute[1]);

                        if ("survey".equals(splitRoute[1].toLowerCase(Locale.US))) {
                            // A blank or "0" survey id cannot name a survey, so the route is
                            // rejected and the catch below records ERROR.
                            if (StringUtils.isBlank(splitRoute[2]) || "0".equalsIgnoreCase(splitRoute[2])) {
                                // Handle malformed route.
                                throw new MalformedDDUrlException();
                            } else if (StringUtils.containsIgnoreCase(route, "v2")) {
                                // Any survey route containing "v2" anywhere, in any case, is
                                // rejected the same way, even when the text sits inside an id.
                                throw new MalformedDDUrlException();
                            } else {
                                routeModel.setSurveyId(splitRoute[2]);
                                if (splitRoute.length == 4 && !"0".equalsIgnoreCase(splitRoute[3])) {
                                    routeModel.setItemId(splitRoute[3]);
                                } else {
                                    // No usable item id in the route, so none is set.
                                    routeModel.setItemId(null);
                                }
                            }
                        } else if (splitRoute.length >= 3) {
                            routeModel.setItemId(splitRoute[2]);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions during parsing are logged instead of rethrown, so callers always
                    // get a model back.
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                    // The type may already have been set from the second segment before a later
                    // step threw; ERROR overwrites it.
                    routeModel.setType(Route.RouteType.ERROR);
                }
            }
        }
        // Any route whose type is still null here becomes ERROR, which keeps the switch in
        // getIntentFromRoute from failing on a null enum.
        if (routeModel.getType() == null) {
            routeModel.setType(Route.RouteType.ERROR);
        }
        return routeModel;
    }

    /**
     * Parses the route and maps its type to the matching screen's intent. activityId is forwarded
     * only to the survey and item screens; other screens get at most the parsed item id.
     */
    public static Intent getIntentFromRoute(String route, Context context, String activityId) {
        Route routeModel = RouteHelper.getRouteModelFromRoute(route);

        Intent intent = null;
        // getType is non-null here because parsing falls back to ERROR.
        switch (routeModel.getType()) {
            case WEB:
                intent = new Intent(context, WebsiteFragmentActivity.class);
                // For WEB the item id holds the full URL, passed under the "ARGS" extra.
                intent.putExtra("ARGS", routeModel.getItemId());
                // If a website screen is already in the task, the activities above it are cleared
                // so it comes to the top instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case SURVEY:
                // The survey id and item id are passed separately, and the item id may be null
                // when the route carried none.
                intent = StartSurveyFragmentActivity.createIntent(context, routeModel.getSurveyId(),
                        routeModel.getItemId(), activityId);
                break;
            case POLL:
                intent = PollFragmentActivity.createIntent(context, routeModel.getItemId());
                break;
            case AGENDA:
                intent = AgendaListFragmentActivity.createIntent(context, routeModel.getItemId());
                break;
            case ITEM:
                intent = ItemDetailsFragmentActivity.createItemDetailsIntent(routeModel.getItemId(),
                        context, activityId);
                break;
            case PROFILE:
                intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(
                        routeModel.getItemId(), context);
                break;
            case CHECKIN:
                intent = CheckinCommentsFragmentActivity.createIntent(context, null,
                        routeModel.getItemId(), null, false);
                break;
            case ACTIVITY_FEED:
                intent = ActivityFeedFragmentActivity.createIntent(context);
                break;
            // ACTIVITY routes open the same comments screen as CHECKIN, with identical arguments.
            case ACTIVITY:
                intent = CheckinCommentsFragmentActivity.createIntent(context, null,
                        routeModel.getItemId(), null, false);
                break;
            case TOPICINFO:
                intent = FileLinksListFragmentActivity.createIntent(context,
                        routeModel.getItemId());
                break;
            case UPDATE:
                intent = UpdateFragmentActivity.createIntent(context, routeModel.getItemId());
                break;
            case SHOWUP:
                intent = ShowupAndShowItemActionActivity.createIntent(context,
                        routeModel.getItemId());
                break;
            case HASHTAG:
                intent = HashtagFeedFragmentActivity.createIntent(context, routeModel.getItemId());
                break;
            case ERROR:
                // The raw route string, not the parsed id, is passed so the error screen receives
                // exactly the input that failed.
                intent = MicroAppErrorFragmentActivity.createIntent(context, route);
                break;
            case ABOUT:
                intent = AboutConfirmationFragmentActivity.createIntent(context);
                break;
            case MAP:
                intent = MapsActivity.createIntent(context, routeModel.getItemId());
                break;
            case LEADERBOARD:
                intent = LeaderboardActivity.createIntent(context);
                break;
            case FRIENDS:
                // FRIENDS ignores any id in the route and lists connections for the user id stored
                // by StateManager.
                intent = ConnectionsFragmentActivity.createConnectionsActivityIntent(
                        StateManager.getUserId(context), context);
                break;
            case LEADS:
                intent = new Intent(context, LeadListFragmentActivity.class);
                break;
            case QRCODESCANNER:
                intent = new Intent(context, QRCodeActivity.class);
                break;
            case USERS:
                intent = UsersFragmentActivity.createUserListIntent(context);
                break;
            case TOPIC:
                // The topic screen takes a list configuration, so one is built that carries only
                // the route's item id.
                ListConfig listConfig = new ListConfig();
                listConfig.setId(routeModel.getItemId());
                intent = ItemsWithDescriptionFragmentActivity.createIntent(context, listConfig, null);
                break;
            case PHOTOFEED:
                intent = new Intent(context, PhotoFeedFragmentActivity.class);
                break;
            case FAVORITES:
                intent = BookmarksFragmentActivity.createIntent(context);
                break;
            default:
                // Any type without its own case above opens the activity feed.
                intent = ActivityFeedFragmentActivity.createIntent(context);
        }
        return intent;
    }
}
