package me.welretor.api.model.v2.services;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.AuthenticateWithBranchBundle;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Admin;
import me.welretor.model.DataDump;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.model.UserDump;

/**
 * Accounts and events: sign-in (password, guest, Branch link), sign-out, password reset, the events of the account,
 * linking the account to an event, the event's configuration, and the event's sync dumps.
 * <p>
 * Sign-in calls are signed by the app's consumer alone; the account's calls with the global account's token; the
 * event's calls with the event user's token (the default once signed in to an event).
 */
public class AdminV2Service extends BaseService {

    public static final String AUTHENTICATE_URL = "admin/authenticate";
    /**
     * The %s is the install id, encoded by the caller before formatting.
     */
    public static final String AUTHENTICATE_BRANCH_URL = "admin/authenticate/branch?installid=%s";
    public static final String AUTHENTICATE_GUEST_URL = "admin/authenticate/guest";
    public static final String LOGOUT_URL = "admin/logout";
    public static final String RESET_PASSWORD_URL = "admin/resetpassword";
    public static final String APPLICATIONS_URL = "admin/applications";
    public static final String LINK_USER_URL = "admin/applications/%s/link";
    public static final String CONFIG_URL = "admin/applications/%s/config";
    /** Also the key of the data dump's last sync time. */
    public static final String DATA_SYNC_URL = "admin/datasync";
    /** Formatted with the user id, also the key of the user dump's last sync time. */
    public static final String USER_SYNC_URL = "admin/usersync/%s";
    /** Also the key of the user list's last sync time. */
    public static final String USER_LIST_URL = "admin/userlist";

    /**
     * POST admin/authenticate {"UserName","Password","InstallId"} -> [GlobalUser]. A null password asks whether the
     * account can sign in without one (1404: a password is needed; 1405: no access).
     */
    public void authenticate(String userName, String password, String installId,
                             NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack) {
        // Built by hand so that every member is present; addProperty with a null value adds a JSON
        // null, which is how a null password reaches the server.
        JsonObject body = new JsonObject();
        body.addProperty("UserName", userName);
        body.addProperty("Password", password);
        body.addProperty("InstallId", installId);
        // Not signed: at sign-in there is no account token yet. The [GlobalUser] answer is kept as
        // a whole list.
        new ApiRequestBuilder<List<GlobalUser>>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(AUTHENTICATE_URL))
                .setBody(getV2NullJsonSerializer().toJson(body))
                .setParser(createGlobalUsersParser())
                .setSigningMethod(SigningMethod.NONE)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * POST admin/authenticate/branch?installid= {"SeamlessLoginToken"} -> [GlobalUser]
     */
    public void authenticateWithBranchToken(String branchToken, String installId,
                                            NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack) {
        // The bundle is serialized as it is, so its field name is the JSON name the server reads.
        AuthenticateWithBranchBundle bundle = new AuthenticateWithBranchBundle();
        bundle.setSeamlessLoginToken(branchToken);
        new ApiRequestBuilder<List<GlobalUser>>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(AUTHENTICATE_BRANCH_URL, UserV2Service.encode(installId)))
                // the bundle's field is already named SeamlessLoginToken
                .setBody(createPostGson().toJson(bundle))
                .setParser(createGlobalUsersParser())
                .setSigningMethod(SigningMethod.NONE)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * POST admin/authenticate/guest {"InstallId"} -> [GlobalUser] (a guest account for this install)
     */
    public void authenticateGuest(String installId, NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack) {
        // Only the install id, so the same install gets a guest account without a user name.
        JsonObject body = new JsonObject();
        body.addProperty("InstallId", installId);
        new ApiRequestBuilder<List<GlobalUser>>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(AUTHENTICATE_GUEST_URL))
                .setBody(body.toString())
                .setParser(createGlobalUsersParser())
                .setSigningMethod(SigningMethod.NONE)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * POST admin/logout {"DeviceId"} -> true. Ends the session of the signing token (if any) and stops pushes to the
     * device's registration id.
     */
    public void logout(String deviceId, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        // Unlike the sign-in calls, no signing method is set, so it goes out with the default
        // token; that token's session is the one ended.
        JsonObject body = new JsonObject();
        body.addProperty("DeviceId", deviceId);
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(LOGOUT_URL))
                .setBody(getV2NullJsonSerializer().toJson(body))
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * POST admin/resetpassword {"UserName"} -> true
     */
    public void resetPassword(String email, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        // The address is sent as UserName, the same member the password sign-in uses.
        JsonObject body = new JsonObject();
        body.addProperty("UserName", email);
        // Not signed: the user is asking for a reset because they cannot sign in.
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(RESET_PASSWORD_URL))
                .setBody(body.toString())
                .setParser(createBooleanParser())
                .setSigningMethod(SigningMethod.NONE)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * GET admin/applications -> [Admin], the events the signed-in account may enter
     */
    public void listApplications(NetworkRequestCallBack<List<Admin>> networkRequestCallBack) {
        // Signed with the global account's token, since no event user token exists until an event
        // is linked.
        new ApiRequestBuilder<List<Admin>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(createApiV2Url(APPLICATIONS_URL))
                .setParser(createAdminsParser())
                .setSigningMethod(SigningMethod.GLOBAL_USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * POST admin/applications/{appId}/link {} -> [User], the account's user in that event, with its PasswordToken
     */
    public void linkUser(String appId, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // The POST still carries an empty object body. The PasswordToken in the answer is the
        // event user's token that later event calls are signed with.
        new ApiRequestBuilder<List<User>>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(LINK_USER_URL, UserV2Service.encode(appId)))
                .setBody("{}")
                .setParser(UserV2Service.createUserListParser())
                .setSigningMethod(SigningMethod.GLOBAL_USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * GET admin/applications/{appId}/config -> [Admin], the event with its Configuration
     */
    public void getConfig(String appId, NetworkRequestCallBack<List<Admin>> networkRequestCallBack) {
        // Default signing, so this can only succeed after linkUser has given an event user token.
        new ApiRequestBuilder<List<Admin>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(createApiV2Url(CONFIG_URL, UserV2Service.encode(appId)))
                .setParser(createAdminsParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * GET admin/datasync[&modifiedSince=] -> [DataDump], what changed in the event's data since the last sync
     */
    public void getDataDump(NetworkRequestCallBack<DataDump> networkRequestCallBack) {
        // The unformatted constant is the sync key, so there is one last sync time per event for
        // the data dump.
        String url = appendModifiedSince(createApiV2Url(DATA_SYNC_URL), DATA_SYNC_URL);
        new ApiRequestBuilder<DataDump>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(url)
                .setParser(new BaseJsonParser<DataDump>() {
                    @Override
                    public ApiResponse<DataDump> parse(InputStream response) throws ResponseException {
                        // The server answers with a list; only its first element is handed to the
                        // callback.
                        return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<DataDump>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * GET admin/usersync/{userId}[&modifiedSince=] -> [UserDump], the user's own data (bookmarks, follows, ...)
     */
    public void getUserDump(String userId, NetworkRequestCallBack<UserDump> networkRequestCallBack) {
        // The path uses the encoded id but the key uses the raw one. For user id "a b": path
        // "admin/usersync/a+b", key "admin/usersync/a b". Each user has its own last sync time.
        String url = appendModifiedSince(createApiV2Url(USER_SYNC_URL, UserV2Service.encode(userId)),
                String.format(USER_SYNC_URL, userId));
        new ApiRequestBuilder<UserDump>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(url)
                .setParser(new BaseJsonParser<UserDump>() {
                    @Override
                    public ApiResponse<UserDump> parse(InputStream response) throws ResponseException {
                        return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<UserDump>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * GET admin/userlist[&modifiedSince=] -> [User], the event's attendees
     */
    public void getUsersInApplication(NetworkRequestCallBack<List<User>> networkRequestCallBack) {
        // Like the dumps, only attendees changed since the stored time come back when a time is
        // known.
        String url = appendModifiedSince(createApiV2Url(USER_LIST_URL), USER_LIST_URL);
        new ApiRequestBuilder<List<User>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(url)
                .setParser(UserV2Service.createUserListParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * Keeps the whole list, unlike the dump parsers, which keep only the first element.
     */
    protected BaseJsonParser<List<GlobalUser>> createGlobalUsersParser() {
        return new BaseJsonParser<List<GlobalUser>>() {
            @Override
            public ApiResponse<List<GlobalUser>> parse(InputStream response) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<GlobalUser>>>() {
                }.getType();
                return parseJSONv2(response, type);
            }
        };
    }

    /**
     * Shared by listApplications and getConfig; getConfig's list holds the one event.
     */
    protected BaseJsonParser<List<Admin>> createAdminsParser() {
        return new BaseJsonParser<List<Admin>>() {
            @Override
            public ApiResponse<List<Admin>> parse(InputStream response) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<Admin>>>() {
                }.getType();
                return parseJSONv2(response, type);
            }
        };
    }
}
