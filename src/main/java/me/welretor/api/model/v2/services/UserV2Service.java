/*
 * Wraps the v2 user endpoints. Nearly every public method builds a path from a URL template and
 * encoded ids, picks a parser (one User, a list of Users, a boolean, or an inline one), and passes
 * everything to the private send helper, which configures ApiRequestBuilder and executes it.
 * Profile PUTs go through putForUser, which fixes the parser to a single User. Methods that act on
 * the signed-in user read its id from StateManager at call time; the others take the target user's
 * id from the caller. encode and createUserListParser are package-visible so that sibling services
 * can reuse them.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.requests.UserMessage;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Badge;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.Image;
import me.welretor.model.ItemFavorite;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * The event's people: the user's profile, settings, social accounts, bookmarks, follows, messages, and the lists of
 * attendees (followers, following, matches, leaderboard, search, a user group). Signed with the event user's token.
 */
public class UserV2Service extends BaseService {

    /**
     * The paths are relative to the v2 root. Each %s is filled by createApiV2Url, in template
     * order, with values already passed through encode.
     */
    public static final String USERS_URL = "users/";
    public static final String USER_URL = "users/%s";
    public static final String PUSH_REGISTRATION_URL = "users/%s/pushregistration";
    public static final String SETTINGS_URL = "users/%s/settings";
    public static final String OAUTH_TOKEN_URL = "users/%s/oauth/%s";
    public static final String USER_GROUPS_URL = "users/%s/usergroups";
    public static final String FAVORITE_URL = "users/%s/favorites/%s";
    public static final String FOLLOWERS_URL = "users/%s/followers";
    public static final String FOLLOWING_URL = "users/%s/following";
    public static final String MATCHES_URL = "users/%s/matches";
    public static final String BADGES_URL = "users/%s/badges";
    public static final String IMAGES_URL = "users/%s/images";
    public static final String MESSAGES_URL = "users/%s/messages";
    public static final String GROUP_USERS_URL = "usergroups/%s/users";
    public static final String LEADERBOARD_URL = "leaderboard/";
    public static final String SATISFACTION_RESPONSES_URL = "satisfactionprompts/%s/responses";

    /** The JSON name of User.allowMessaging, left out of a profile update that must not change it. */
    private static final String ALLOW_MESSAGING_FIELD = "AllowMessaging";

    /**
     * PUT users/{userId} with the user's profile -> [User]. The message privacy setting is sent only when
     * {@code shouldSendPrivateMessaging}; otherwise the server keeps its own.
     */
    public void updateUser(User user, boolean shouldSendPrivateMessaging, NetworkRequestCallBack<User> networkRequestCallBack) {
        // A blank id on the given User, such as "" or "  ", falls back to the signed-in user's id.
        // A profile object without an id therefore still updates the current user.
        String userId = StringUtils.isNotBlank(user.getUserId()) ? user.getUserId() : currentUserId();
        // The user is first turned into a JSON tree so that a field can be dropped before the body
        // becomes text.
        JsonObject body = getV2JsonSerializer().toJsonTree(user).getAsJsonObject();
        if (!shouldSendPrivateMessaging) {
            // Removing the key leaves the field out of the body entirely. The constant must match
            // the name the serializer gives User's messaging field, because removing a key that is
            // not there does nothing.
            body.remove(ALLOW_MESSAGING_FIELD);
        }
        putForUser(createApiV2Url(USER_URL, encode(userId)), body.toString(), networkRequestCallBack);
    }

    /**
     * PUT users/{currentUserId} with only the changed fields, e.g. {"FacebookUserId":null} -> [User]
     */
    public void updateUser(HashMap<String, String> userDelta, NetworkRequestCallBack<User> networkRequestCallBack) {
        // This body uses getV2NullJsonSerializer rather than the serializer used for full objects.
        // That lets a delta entry mapped to null reach the server, as in the example above.
        String body = getV2NullJsonSerializer().toJson(userDelta);
        putForUser(createApiV2Url(USER_URL, encode(currentUserId())), body, networkRequestCallBack);
    }

    /**
     * POST users/{currentUserId}/pushregistration {"RegistrationId","Platform":"android"} -> true
     */
    public void pushRegistration(String registrationId, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        // The body is built by hand, so the platform is always the literal android, whatever the
        // caller passes.
        JsonObject body = new JsonObject();
        body.addProperty("RegistrationId", registrationId);
        body.addProperty("Platform", "android");
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(PUSH_REGISTRATION_URL, encode(currentUserId())),
                body.toString(), createBooleanParser(), networkRequestCallBack);
    }

    /**
     * GET users/{currentUserId}/settings -> [CurrentUserSettings]
     */
    public void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> networkRequestCallBack) {
        // A GET passes a null body, so send leaves the builder's body unset.
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(SETTINGS_URL, encode(currentUserId())), null,
                new BaseJsonParser<CurrentUserSettings>() {
                    @Override
                    public ApiResponse<CurrentUserSettings> parse(InputStream response) throws ResponseException {
                        // The settings arrive as a list, and parseJSONFirstV2 yields the single
                        // CurrentUserSettings the callback expects.
                        return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<CurrentUserSettings>>>() {
                        }.getType());
                    }
                }, networkRequestCallBack);
    }

    /**
     * PUT users/{currentUserId}/settings with the settings -> true
     */
    public void updateCurrentUserSettings(CurrentUserSettings currentUserSettings, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        send(ApiRequestBuilder.METHOD_PUT, createApiV2Url(SETTINGS_URL, encode(currentUserId())),
                getV2JsonSerializer().toJson(currentUserSettings), createBooleanParser(), networkRequestCallBack);
    }

    /**
     * POST users/{currentUserId}/oauth/{partner} with the partner's token -> true
     */
    public void createOauthToken(OAuthPartner oauthPartner, OAuthTokenRequest token, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        // Both path values are set: the encoded current user id and the partner segment from
        // partnerPath.
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(OAUTH_TOKEN_URL, encode(currentUserId()), partnerPath(oauthPartner)),
                getV2JsonSerializer().toJson(token), createBooleanParser(), networkRequestCallBack);
    }

    /**
     * DELETE users/{currentUserId}/oauth/{partner} -> true
     */
    public void deleteOauthToken(OAuthPartner oauthPartner, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        // The DELETE uses the same path as the POST above and sends no body, so the token is
        // identified by user and partner alone.
        send(ApiRequestBuilder.METHOD_DELETE, createApiV2Url(OAUTH_TOKEN_URL, encode(currentUserId()), partnerPath(oauthPartner)),
                null, createBooleanParser(), networkRequestCallBack);
    }

    /**
     * PUT users/{currentUserId}/usergroups {"UserGroups":[ids]} -> [User]
     */
    public void updateUserGroups(List<Integer> userGroups, NetworkRequestCallBack<User> networkRequestCallBack) {
        // The ids are copied into a JSON array one by one. An empty list sends {"UserGroups":[]},
        // and a null list fails at the loop with a NullPointerException.
        JsonArray groups = new JsonArray();
        for (Integer groupId : userGroups) {
            groups.add(new JsonPrimitive(groupId));
        }
        JsonObject body = new JsonObject();
        body.add("UserGroups", groups);
        putForUser(createApiV2Url(USER_GROUPS_URL, encode(currentUserId())), body.toString(), networkRequestCallBack);
    }

    /**
     * POST users/{userId}/favorites/{itemId} {} -> [ItemFavorite] (IsWaitlisted when the session is full)
     */
    public void createFavorite(String userId, String itemId, NetworkRequestCallBack<ItemFavorite> networkRequestCallBack) {
        // Here the user id comes from the caller, not from StateManager. The body is the literal
        // {}, while the matching DELETE below sends none.
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(FAVORITE_URL, encode(userId), encode(itemId)), "{}",
                createFavoriteParser(), networkRequestCallBack);
    }

    /**
     * DELETE users/{userId}/favorites/{itemId} -> [ItemFavorite], the removed bookmark
     */
    public void deleteFavorite(String userId, String itemId, NetworkRequestCallBack<ItemFavorite> networkRequestCallBack) {
        // The answer is parsed with the same single-element parser as createFavorite, so the
        // callback gets the removed bookmark.
        send(ApiRequestBuilder.METHOD_DELETE, createApiV2Url(FAVORITE_URL, encode(userId), encode(itemId)), null,
                createFavoriteParser(), networkRequestCallBack);
    }

    /**
     * POST users/{userId}/followers {}: the current user follows the user -> [User], the followed user
     */
    public void followUser(String userId, NetworkRequestCallBack<User> networkRequestCallBack) {
        // The path names the user to be followed. The follower appears neither in the URL nor in
        // the body.
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(FOLLOWERS_URL, encode(userId)), "{}",
                createUserParser(), networkRequestCallBack);
    }

    /**
     * DELETE users/{userId}/followers: the current user stops following the user -> [User], the unfollowed user
     */
    public void unFollowUser(String userId, NetworkRequestCallBack<User> networkRequestCallBack) {
        // This call uses the same path as followUser; only the HTTP method differs.
        send(ApiRequestBuilder.METHOD_DELETE, createApiV2Url(FOLLOWERS_URL, encode(userId)), null,
                createUserParser(), networkRequestCallBack);
    }

    /** GET users/{userId}/followers -> [User] */
    public void getFollowers(String userId, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(FOLLOWERS_URL, encode(userId)), null,
                createUserListParser(), networkRequestCallBack);
    }

    /** GET users/{userId}/following -> [User] */
    public void getFollowing(String userId, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(FOLLOWING_URL, encode(userId)), null,
                createUserListParser(), networkRequestCallBack);
    }

    /** GET usergroups/{groupId}/users -> [User] */
    public void getUsersInUserGroup(String groupId, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // The group id is encoded like any other path value, and a null id becomes an empty
        // segment.
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(GROUP_USERS_URL, encode(groupId)), null,
                createUserListParser(), networkRequestCallBack);
    }

    /** GET users/{currentUserId}/matches -> [User], attendees sharing the user's groups, best match first */
    public void getYourMatches(NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // Unlike the followers and following lists, matches are always asked for the signed-in
        // user.
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(MATCHES_URL, encode(currentUserId())), null,
                createUserListParser(), networkRequestCallBack);
    }

    /** GET leaderboard/ -> [User] with Score and Rank, highest score first */
    public void getLeaderboard(NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // No id appears in the path, because the leaderboard covers the whole event.
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(LEADERBOARD_URL), null,
                createUserListParser(), networkRequestCallBack);
    }

    /** GET users/{userId} -> [User] */
    public void getUserById(String userId, NetworkRequestCallBack<User> networkRequestCallBack) {
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(USER_URL, encode(userId)), null,
                createUserParser(), networkRequestCallBack);
    }

    /** GET users/?q={words} -> [User] whose name, company or title contains the words */
    public void searchUsers(String searchString, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // The search text goes to appendSearchQuery unencoded; encode is applied only to path
        // values.
        String url = appendSearchQuery(createApiV2Url(USERS_URL), searchString);
        send(ApiRequestBuilder.METHOD_GET, url, null, createUserListParser(), networkRequestCallBack);
    }

    /** GET users/{userId}/badges -> [Badge], the badges the user has earned */
    public void getBadges(String userId, NetworkRequestCallBack<List<Badge>> networkRequestCallBack) {
        send(ApiRequestBuilder.METHOD_GET, createApiV2Url(BADGES_URL, encode(userId)), null,
                new BaseJsonParser<List<Badge>>() {
                    @Override
                    public ApiResponse<List<Badge>> parse(InputStream response) throws ResponseException {
                        return parseJSONv2(response, new TypeToken<ApiResponse<List<Badge>>>() {
                        }.getType());
                    }
                }, networkRequestCallBack);
    }

    /** POST users/{currentUserId}/images, a JPEG body -> [Image], the new profile picture */
    public void updateProfileImage(byte[] image, NetworkRequestCallBack<Image> networkRequestCallBack) {
        // This call skips send because its body is raw bytes with a JPEG content type, while send
        // accepts only a text body.
        new ApiRequestBuilder<Image>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(IMAGES_URL, encode(currentUserId())))
                .setBody(image)
                .setContentType(ApiRequestBuilder.CONTENT_TYPE_JPEG)
                .setParser(createImageParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /** POST users/{userId}/messages {"Body"} -> [UserMessage] */
    public void sendUserMessage(String userId, String message, NetworkRequestCallBack<UserMessage> networkRequestCallBack) {
        // The recipient is set both in the path and in the serialized body, and both come from the
        // same userId.
        UserMessage userMessage = new UserMessage(message);
        userMessage.setRecipientUserId(userId);
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(MESSAGES_URL, encode(userId)),
                getV2JsonSerializer().toJson(userMessage), new BaseJsonParser<UserMessage>() {
                    @Override
                    public ApiResponse<UserMessage> parse(InputStream response) throws ResponseException {
                        return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<UserMessage>>>() {
                        }.getType());
                    }
                }, networkRequestCallBack);
    }

    /** POST satisfactionprompts/{promptId}/responses {"Answer":n} -> true */
    public void createSatisfactionResponse(long promptId, int answer, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Answer", answer);
        // promptId is a long, so String.valueOf gives plain digits that need no encoding.
        send(ApiRequestBuilder.METHOD_POST, createApiV2Url(SATISFACTION_RESPONSES_URL, String.valueOf(promptId)),
                body.toString(), createBooleanParser(), networkRequestCallBack);
    }

    private void putForUser(String url, String body, NetworkRequestCallBack<User> networkRequestCallBack) {
        // Every profile PUT answers with the updated user, so this helper fixes the parser to
        // createUserParser.
        send(ApiRequestBuilder.METHOD_PUT, url, body, createUserParser(), networkRequestCallBack);
    }

    /**
     * The type parameter ties the parser to the callback, so each must produce and accept the same
     * V.
     */
    private <V> void send(int method, String url, String body, BaseJsonParser<V> parser,
                          NetworkRequestCallBack<V> networkRequestCallBack) {
        ApiRequestBuilder<V> builder = new ApiRequestBuilder<V>()
                .setMethod(method)
                .setUrl(url)
                .setParser(parser)
                .setNetworkRequestCallBack(networkRequestCallBack);
        // A null body means no body at all, which the GET and DELETE calls rely on. Any other
        // string, including "{}", is sent as it is.
        if (body != null) {
            builder.setBody(body);
        }
        // Nothing is returned from here; the outcome reaches the caller only through
        // networkRequestCallBack.
        builder.build().execute();
    }

    protected BaseJsonParser<User> createUserParser() {
        return new BaseJsonParser<User>() {
            @Override
            public ApiResponse<User> parse(InputStream response) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<User>>>() {
                }.getType();
                // Even a single user comes back inside a list, and parseJSONFirstV2 turns that
                // list type into one User response.
                return parseJSONFirstV2(response, type);
            }
        };
    }

    /**
     * The method is static and package-private so that AdminV2Service can reuse it for linkUser
     * and the user list without an instance of this class.
     */
    static BaseJsonParser<List<User>> createUserListParser() {
        return new BaseJsonParser<List<User>>() {
            @Override
            public ApiResponse<List<User>> parse(InputStream response) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<User>>>() {
                }.getType();
                // Unlike createUserParser, this parser keeps the whole list.
                return parseJSONv2(response, type);
            }
        };
    }

    protected BaseJsonParser<ItemFavorite> createFavoriteParser() {
        return new BaseJsonParser<ItemFavorite>() {
            @Override
            public ApiResponse<ItemFavorite> parse(InputStream response) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<ItemFavorite>>>() {
                }.getType();
                // The bookmark also comes back inside a list, and it is read the same way as a
                // single user.
                return parseJSONFirstV2(response, type);
            }
        };
    }

    private static String currentUserId() {
        // The id is read anew on each call, so a request always targets whoever is signed in at
        // that moment. A null id before sign-in becomes an empty path segment through encode.
        return StateManager.getUserId(WelreTorApplication.getInstance());
    }

    private static String partnerPath(OAuthPartner oauthPartner) {
        return oauthPartner.name().toLowerCase(Locale.US);
    }

    /**
     * A value of a service URL's path, encoded (the services of this package share it)
     */
    static String encode(String pathValue) {
        try {
            // A null value becomes an empty string, so a missing id yields an empty segment, as in
            // users//settings, rather than an exception. URLEncoder does form encoding: "a b/c"
            // becomes "a+b%2Fc", with the space as + rather than %20.
            return URLEncoder.encode(pathValue == null ? "" : pathValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            // Wrapping the exception as unchecked spares each caller a try block.
            throw new IllegalStateException(e);
        }
    }
}
