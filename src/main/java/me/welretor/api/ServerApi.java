/*
 * Static facade that keeps one shared ServiceProvider and CacheManager and forwards app calls to
 * the provider's services for users, admin, activity feed, items, leads, polls, surveys and
 * utilities. One of the initialize overloads must run first, because every method other than
 * getProvider and the two initialize overloads dereferences provider. The caching callbacks also
 * read mCacheManager. Write calls and some reads pass a caller-supplied NetworkRequestCallBack
 * straight through. Many reads instead wrap an android ResultReceiver, or null, in an anonymous
 * EventDataNetworkRequestCallBack whose cacheResult override queues a CacheCallable or
 * ListCacheCallable, pairing a DAO with the response value, on the cache manager.
 */
package me.welretor.api;

import android.os.ResultReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.model.v2.requests.UserMessage;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.service.CacheCallable;
import me.welretor.cache.service.CacheManager;
import me.welretor.cache.service.EventDataNetworkRequestCallBack;
import me.welretor.cache.service.ListCacheCallable;
import me.welretor.db.dao.ActivityFeedDAO;
import me.welretor.db.dao.BoothDAO;
import me.welretor.db.dao.DataDumpDAO;
import me.welretor.db.dao.ItemDAO;
import me.welretor.db.dao.ItemRatingsDAO;
import me.welretor.db.dao.LeadDAO;
import me.welretor.db.dao.PollDAO;
import me.welretor.db.dao.ShowUpDAO;
import me.welretor.db.dao.UserDAO;
import me.welretor.db.dao.UserDumpDAO;
import me.welretor.model.Admin;
import me.welretor.model.Badge;
import me.welretor.model.BaseModel;
import me.welretor.model.Booth;
import me.welretor.model.CheckinComment;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.DataDump;
import me.welretor.model.GlobalUser;
import me.welretor.model.Hashtag;
import me.welretor.model.Image;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;
import me.welretor.model.ItemMessage;
import me.welretor.model.ItemRating;
import me.welretor.model.Lead;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.Mention;
import me.welretor.model.OAuthPartner;
import me.welretor.model.Poll;
import me.welretor.model.Showup;
import me.welretor.model.SinglePollResponse;
import me.welretor.model.User;
import me.welretor.model.UserDump;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * Exposes static methods that wrap {@link me.welretor.api.impl.ServiceProvider ServiceProvider} methods and call an instance of that class.
 *
 */
public class ServerApi {
    /**
     * Shared by every static method; stays null until an initialize overload runs, so any earlier
     * call fails with a NullPointerException.
     */
    private static ServiceProvider provider;
    /**
     * Assigned only by the properties-based initialize; the overload that injects a ready provider
     * leaves it unchanged.
     */
    private static ServiceFactory factory;
    /**
     * Read inside the cacheResult overrides below, when the request completes rather than when the
     * request method is called, so it must still be set at that point.
     */
    private static CacheManager mCacheManager;

    /**
     * Returns null if neither initialize overload has run yet.
     */
    public static ServiceProvider getProvider() {
        return provider;
    }

    /**
     * <h2>Initialize the API</h2>
     * Creates a new {@link me.welretor.api.ServiceFactory ServiceFactory} and calls {@link me.welretor.api.ServiceFactory#create create} to return an instance of ServiceProvider
     * and stores the cache manager.
     * @param properties
     * @param appKey
     * @param isSSO
     * @param cacheManager
     * @return the created provider
     */
    public static ServiceProvider initialize(Properties properties, String appKey, boolean isSSO, CacheManager cacheManager) {
        // A fresh factory is built on each call, so a second initialize replaces both the factory
        // and the provider for all later static calls.
        factory = new ServiceFactory(properties, appKey, isSSO);
        provider = factory.create();
        // Stored after the provider is created; if create throws, the previous cache manager stays
        // in place.
        mCacheManager=cacheManager;
        return provider;
    }


    /**
     * Injects a ready provider and cache manager without building a ServiceFactory, so the factory
     * field keeps whatever value it had before.
     */
    public static void initialize(ServiceProvider theProvider, CacheManager theCacheManager) {
        provider = theProvider;
        mCacheManager = theCacheManager;
    }
    /**
     * Calls setCredentials() on the {@link me.welretor.api.impl.ServiceProvider ServiceProvider}
     * @param theUserId
     * @param passwordToken
     */
    public static void setUserCredentials(String theUserId, String passwordToken) {
        provider.setCredentials(theUserId, passwordToken);
    }

    /**
     * Calls clearCredentials() on the {@link me.welretor.api.impl.ServiceProvider ServiceProvider}
     */
    public static void resetUserCredentials() {
        provider.clearCredentials();
    }

    /**
     * Convenience overload that forwards to the three-argument version with
     * shouldSendPrivateMessaging set to false.
     */
    public static void updateUser(User user, NetworkRequestCallBack<User> networkRequestCallBack){
    	updateUser(user,false,networkRequestCallBack);
    }

    public static void updateUser(User user, boolean shouldSendPrivateMessaging, NetworkRequestCallBack<User> networkRequestCallBack){
    	provider.getUserV2Service().updateUser(user,shouldSendPrivateMessaging,networkRequestCallBack);
    }

    /**
     * Sends only the fields in userDelta rather than a whole User; the map goes to the service
     * unchanged.
     */
    public static void updateUser(HashMap<String,String> userDelta, NetworkRequestCallBack<User> networkRequestCallBack){
    	provider.getUserV2Service().updateUser(userDelta,networkRequestCallBack);
    }

    /**
     * Calls signWithOauth() on the {@link me.welretor.api.impl.ServiceProvider ServiceProvider}
     * @param url
     * @return the signed URL
     */
    public static String signWithOauth(String url){
    	return provider.signWithOauth(url);
    }


    public static void pushRegistration(String registrationId, NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getUserV2Service().pushRegistration(registrationId,networkRequestCallBack);
    }

    /**
     * Fire-and-forget: no callback is taken, so the caller gets no result from this call or from
     * markNotificationRead.
     */
    public static void markAllNotificationsRead(){
    	provider.getNotificationService().markAllNotificationsRead();
    }

    public static void markNotificationRead(String notificationId){
    	provider.getNotificationService().markNotificationRead(notificationId);
    }

    public static void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> networkRequestCallBack){
    	provider.getUserV2Service().getCurrentUserSettings(networkRequestCallBack);
    }

    public static void updateCurrentUserSettings(CurrentUserSettings currentUserSettings, NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getUserV2Service().updateCurrentUserSettings(currentUserSettings,networkRequestCallBack);
    }

    /**
     * Forwards to createOauthToken, so this performs a create on the service even though its name
     * says update.
     */
    public static void updateUserOAuthToken(OAuthPartner oauthPartner, OAuthTokenRequest token, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
    	provider.getUserV2Service().createOauthToken(oauthPartner, token, networkRequestCallBack);
    }

    public static void deleteUserOAuthToken(OAuthPartner oauthPartner, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
    	provider.getUserV2Service().deleteOauthToken(oauthPartner, networkRequestCallBack);
    }


	public static void getMentions(String query, NetworkRequestCallBack<List<Mention>> networkRequestCallBack) {
		provider.getMetadataTagsV2Service().searchMentions(query, networkRequestCallBack);

	}

	public static void getHashtags(String query,NetworkRequestCallBack<List<Hashtag>> networkRequestCallBack) {
		provider.getMetadataTagsV2Service().searchHashtags(query, networkRequestCallBack);

	}
	
	public static void createShowup(String itemId, NetworkRequestCallBack<Showup> networkRequestCallBack){
    	provider.getItemsV2Service().createShowup(itemId, networkRequestCallBack);
    }

	/**
	 * Unlike createShowup, no callback is passed, so the caller cannot observe success or failure.
	 */
	public static void createSoftShowup(String itemId){
    	provider.getItemsV2Service().createSoftShowup(itemId);
	}

    public static void declareInterest(NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getUtilitiesService().declareInterest(networkRequestCallBack);
    }

    /**
     * The three authenticate methods each deliver a List<GlobalUser> to the callback; they differ
     * only in the credential sent: user name and password, a branch token, or the install id
     * alone.
     */
    public static void authenticateV2(String userName, String password, String installId, final NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack){
    	provider.getAdminV2Service().authenticate(userName,password,installId,networkRequestCallBack);
    }

    public static void authenticateWithBranch(String branchToken, String installId, NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack){
    	provider.getAdminV2Service().authenticateWithBranchToken(branchToken,installId, networkRequestCallBack);
    }

    public static void authenticateGuest(String installId, NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack){
    	provider.getAdminV2Service().authenticateGuest(installId, networkRequestCallBack);
    }

    public static void logout(String deviceId, NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getAdminV2Service().logout(deviceId, networkRequestCallBack);
    }

    public static void resetPasswordV2(String email, final NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getAdminV2Service().resetPassword(email,networkRequestCallBack);
    }

    public static void listApplicationsV2(NetworkRequestCallBack<List<Admin>> networkRequestCallBack){
    	provider.getAdminV2Service().listApplications(networkRequestCallBack);
    }

    public static void linkUser(String appId, NetworkRequestCallBack<List<User>> networkRequestCallBack){
    	provider.getAdminV2Service().linkUser(appId, networkRequestCallBack);
    }

    public static void getAppConfigV2(String appId,NetworkRequestCallBack<List<Admin>> networkRequestCallBack){
    	provider.getAdminV2Service().getConfig(appId,networkRequestCallBack);
    }

    public static void checkin(CheckinPost checkin, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack){
    	provider.getActivityFeedV2Service().createCheckin(checkin,networkRequestCallBack);
    }

    public static void uploadImage(String activityId, byte[] image, NetworkRequestCallBack<Image> networkRequestCallBack){
    	provider.getActivityFeedV2Service().uploadImage(activityId,image, networkRequestCallBack);
    }

    public static void deleteCheckin(String checkInId, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack){
    	provider.getActivityFeedV2Service().deleteCheckin(checkInId, networkRequestCallBack);
    }

    public static void flagCheckin(String checkInId, NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getActivityFeedV2Service().flagCheckin(checkInId, networkRequestCallBack);
    }

    /**
     * Despite its name, this forwards the list of group ids to updateUserGroups on the user
     * service and receives the updated User.
     */
    public static void createUserGroup(List<Integer> userGroupsWrapper,NetworkRequestCallBack<User> networkRequestCallBack){
    	provider.getUserV2Service().updateUserGroups(userGroupsWrapper,networkRequestCallBack);
    }

    public static void deleteLike(String feedItemId, NetworkRequestCallBack<Void> networkRequestCallBack){
    	provider.getActivityFeedV2Service().deleteLike(feedItemId,networkRequestCallBack);
    }

    public static void createComment(String feeditemId, CheckinComment data, NetworkRequestCallBack<CheckinComment> networkRequestCallBack){
    	provider.getActivityFeedV2Service().createComment(feeditemId, data, networkRequestCallBack);
    }

	public static void deleteComment(String feedItemId, String commentId, NetworkRequestCallBack<Void> networkRequestCallBack){
    	provider.getActivityFeedV2Service().deleteComment(feedItemId,commentId, networkRequestCallBack);
    }

    /**
     * The survey answer methods come in pairs; the overloads that add profileItemId pass it
     * through as an extra argument, and everything else is forwarded unchanged.
     */
    public static void answerMultipleChoiceQuestion(String surveyId, String questionId, List<String> optionId, String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack){
    	provider.getSurveyService().answerMultipleChoiceQuestion(surveyId, questionId, optionId, activityId, networkRequestCallBack);
    }

    public static void answerMultipleChoiceQuestion(String surveyId, String questionId, List<String> optionId, String profileItemId, String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack){
    	provider.getSurveyService().answerMultipleChoiceQuestion(surveyId, questionId, optionId, profileItemId, activityId, networkRequestCallBack);
    }

    public static void answerFreeFormQuestion(String surveyId, String questionId, String value, String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack){
    	provider.getSurveyService().answerFreeFormQuestion(surveyId, questionId, value, activityId, networkRequestCallBack);
    }

    public static void answerFreeFormQuestion(String surveyId, String questionId, String value, String profileItemId, String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack){
    	provider.getSurveyService().answerFreeFormQuestion(surveyId, questionId, value, profileItemId, activityId, networkRequestCallBack);
    }

	/**
	 * The results go both to the receiver, through the EventDataNetworkRequestCallBack, and to the
	 * cache, through the cacheResult override below.
	 */
	public static void getLeads(ResultReceiver receiver){
		provider.getLeadBaseService().getAllLeads(new EventDataNetworkRequestCallBack<List<Lead>>(receiver) {
			@Override
			protected void cacheResult(ApiResponse<List<Lead>> apiResponse) {
				// Passes the callback itself as the second argument so the cache manager can link
				// the queued task to this request.
				mCacheManager.addTask(new ListCacheCallable<Lead>(new LeadDAO(), apiResponse.getValue()), this);
			}
		});
	}

	public static void createLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack){
		provider.getLeadBaseService().createLead(lead, networkRequestCallBack);
	}

	public static void updateLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack){
		provider.getLeadBaseService().updateLead(lead, networkRequestCallBack);
	}

	public static void sendInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> networkRequestCallBack){
		provider.getLeadBaseService().sendInformationRequest(itemId, networkRequestCallBack);
	}

	public static void cancelInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> networkRequestCallBack){
		provider.getLeadBaseService().cancelInformationRequest(itemId, networkRequestCallBack);
	}

    public static void createFavorite(String userId, String itemId, NetworkRequestCallBack<ItemFavorite> networkRequestCallBack){
    	provider.getUserV2Service().createFavorite(userId,itemId,networkRequestCallBack);
    }

    public static void deleteFavorite(String userId, String itemId, NetworkRequestCallBack<ItemFavorite> networkRequestCallBack){
    	provider.getUserV2Service().deleteFavorite(userId,itemId,networkRequestCallBack);
    }

	public static void createLike(String itemId, NetworkRequestCallBack<LikeCheckIn> networkRequestCallBack){
		provider.getActivityFeedV2Service().createLike(itemId, networkRequestCallBack);
	}

    public static void followUser(String userId, NetworkRequestCallBack<User> networkRequestCallBack){
    	provider.getUserV2Service().followUser(userId,networkRequestCallBack);
    }

    public static void unFollowUser(String userId, NetworkRequestCallBack<User> networkRequestCallBack){
    	provider.getUserV2Service().unFollowUser(userId,networkRequestCallBack);
    }

    public static void sendMessage(String itemId, String messageText, NetworkRequestCallBack<ItemMessage> networkRequestCallBack){
    	provider.getItemsV2Service().sendMessage(itemId,messageText,networkRequestCallBack);
    }

	public static void createItemRating(String itemId,int stars,String comment, String activityId, NetworkRequestCallBack<ItemRating> networkRequestCallBack){
		provider.getItemsV2Service().createRating(itemId,stars,comment, activityId, networkRequestCallBack);
	}

    public static void createSatisfactionResponse(long promptId, int answer, NetworkRequestCallBack<Boolean> networkRequestCallBack){
    	provider.getUserV2Service().createSatisfactionResponse(promptId,answer,networkRequestCallBack);
    }

    public static void answerPoll(String choiceId, String pollId, NetworkRequestCallBack<SinglePollResponse> networkRequestCallBack){
    	provider.getPollService().answerPoll(choiceId,pollId,networkRequestCallBack);
    }

    /**
     * Fire-and-forget: no callback is passed, so failures are not reported to the caller.
     */
    public static void syncMetric(String metric){
    	provider.getUtilitiesService().syncMetric(metric);
    }

    public static void mailUser(String userId, String message, NetworkRequestCallBack<UserMessage> networkRequestCallBack){
    	provider.getUserV2Service().sendUserMessage(userId,message,networkRequestCallBack);
    }

    public static void getDataDump(ResultReceiver receiver){
    	// Holds a single DataDump, so a plain CacheCallable is used rather than the list variant.
    	provider.getAdminV2Service().getDataDump(new EventDataNetworkRequestCallBack<DataDump>(receiver) {
			@Override
			protected void cacheResult(ApiResponse<DataDump> apiResponse) {
				mCacheManager.addTask(new CacheCallable<DataDump>(new DataDumpDAO(), apiResponse.getValue()), this);
			}
		});
    }

    public static void getUserDump(String userId, ResultReceiver receiver){
    	provider.getAdminV2Service().getUserDump(userId, new EventDataNetworkRequestCallBack<UserDump>(receiver) {
			@Override
			protected void cacheResult(ApiResponse<UserDump> apiResponse) {
				mCacheManager.addTask(new CacheCallable<UserDump>(new UserDumpDAO(), apiResponse.getValue()), this);
				// The timer mark is taken after the cache task has been queued, inside the same
				// cacheResult call.
				ApiTimer.mark(ApiTimer.TimedApi.USER_DUMP);
			}
		});
    }

	public static void getUsersInApplication() {
		 // A null receiver is passed, so this request takes no ResultReceiver from the caller; the
		 // override below still caches the result.
		 provider.getAdminV2Service().getUsersInApplication(new EventDataNetworkRequestCallBack<List<User>>(null) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// Uses the five-argument ListCacheCallable form with "1", false, false and no user
				// id; the follower and following fetches below use the same form with different
				// flags.
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), "1", false, false, null), this);
				// Runs right after the cache task is queued and is handed the same response list
				// together with the literal "admin/userlist".
				BaseModel.getAndStoreMaxDate(apiResponse.getValue(),"admin/userlist");
				ApiTimer.mark(ApiTimer.TimedApi.USER_LIST);
			}
		});
	}

	/**
	 * userId is final so the anonymous callback can capture it and pass it to the cache task.
	 */
	public static void getUserFollowedBy(final String userId, ResultReceiver receiver) {
		 provider.getUserV2Service().getFollowers(userId, new EventDataNetworkRequestCallBack<List<User>>(receiver) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// The flags are true then false here, the reverse of getUserFollowing, and both
				// pass the captured userId, so the two lists are queued with different arguments
				// for the same user.
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), "1", true, false, userId), this);
			}
		});
	}

	public static void getUserFollowing(final String userId, ResultReceiver receiver) {
		 provider.getUserV2Service().getFollowing(userId, new EventDataNetworkRequestCallBack<List<User>>(receiver) {
				@Override
				protected void cacheResult(ApiResponse<List<User>> apiResponse) {
					// The flags are false then true here, the mirror of getUserFollowedBy.
					mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), "1", false, true, userId), this);
				}
			});
	}

	/**
	 * filter is captured by the anonymous class, which Java allows only because it is never
	 * reassigned in this method.
	 */
	public static void getUsersInUserGroup(String filter) {
		provider.getUserV2Service().getUsersInUserGroup(filter, new EventDataNetworkRequestCallBack<List<User>>(null) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// The same filter sent to the server is passed to the cache task; most other
				// user-list fetches pass the literal "1" instead.
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), filter, false, false, null), this);
			}
		});
	}
	
	public static void getUserMatches() {
		provider.getUserV2Service().getYourMatches(new EventDataNetworkRequestCallBack<List<User>>(null) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// String.valueOf(0) yields "0", so matches are queued with filter "0", unlike the
				// "1" used by the leaderboard and search.
				String filter=String.valueOf(0);
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), filter, false, false, null), this);
			}
		});
	}

	public static void getLeaderboard() {
		provider.getUserV2Service().getLeaderboard(new EventDataNetworkRequestCallBack<List<User>>(null) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// Like getUsersInApplication, a null receiver is passed and the list is queued
				// with "1" and both flags false.
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), "1", false, false, null), this);
			}
		});
	}

	public static void getUserById(String userId,ResultReceiver resultReceiver) {
		// The ResultReceiver overload also caches the fetched user through UserDAO; the
		// NetworkRequestCallBack overload below only hands the result to the caller.
		provider.getUserV2Service().getUserById(userId, new EventDataNetworkRequestCallBack<User>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<User> apiResponse) {
				mCacheManager.addTask(new CacheCallable<User>(new UserDAO(), apiResponse.getValue()), this);
			}
		});
	}
	
	/**
	 * No caching here: the caller's callback gets the response directly, and nothing is queued on
	 * mCacheManager.
	 */
	public static void getUserById(String userId,NetworkRequestCallBack<User> networkRequestCallBack){
		provider.getUserV2Service().getUserById(userId, networkRequestCallBack);
	}

	public static void searchUsersByName(String searchString, ResultReceiver resultReceiver) {
		// Leading and trailing whitespace is stripped before the search, so "  ann " is sent as
		// "ann"; a null searchString throws a NullPointerException here before any request is
		// made.
		final String filter = searchString.trim();
		  provider.getUserV2Service().searchUsers(filter,new EventDataNetworkRequestCallBack<List<User>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<User>> apiResponse) {
				// The cache task gets the literal "1" rather than the trimmed search text, so
				// search results are queued with the same arguments as the leaderboard and the
				// application user list.
				mCacheManager.addTask(new ListCacheCallable<User>(new UserDAO(), apiResponse.getValue(), "1", false, false, null), this);				
			}
		});
	}

	public static void getItemRatings(String itemId, ResultReceiver resultReceiver) {
		// The ratings list is cached through ItemRatingsDAO using the two-argument
		// ListCacheCallable form, with no filter or flags.
		provider.getItemsV2Service().getRatingsForItem(itemId, new EventDataNetworkRequestCallBack<List<ItemRating>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<ItemRating>> apiResponse) {
				mCacheManager.addTask(new ListCacheCallable<ItemRating>(new ItemRatingsDAO(), apiResponse.getValue()), this);
			}
		});
	}


	public static void getItemById(String itemId,ResultReceiver resultReceiver) {
		// A single Item is cached through ItemDAO with the plain CacheCallable.
		provider.getItemsV2Service().getItemById(itemId, new EventDataNetworkRequestCallBack<Item>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<Item> apiResponse) {
				mCacheManager.addTask(new CacheCallable<Item>(new ItemDAO(), apiResponse.getValue()), this);
			}
		});
	}


	public static void getBooths() {
		// A null receiver is passed, so the caller is not sent a result through a ResultReceiver;
		// the booth list is only queued for caching.
		provider.getBoothV2Service().getBooths( new EventDataNetworkRequestCallBack<List<Booth>>(null) {
			@Override
			protected void cacheResult(ApiResponse<List<Booth>> apiResponse) {
				mCacheManager.addTask(new ListCacheCallable<Booth>(new BoothDAO(), apiResponse.getValue()), this);
			}
		});
	}


	public static void getGlobalPolls(ResultReceiver resultReceiver) {
		// Global polls and polls by item id are both cached through PollDAO with the two-argument
		// list form; getPollById uses the single-object form.
		provider.getPollService().getGlobalPolls(new EventDataNetworkRequestCallBack<List<Poll>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<Poll>> apiResponse) {
				mCacheManager.addTask(new ListCacheCallable<Poll>(new PollDAO(), apiResponse.getValue()), this);
			}
		});
	}


	public static void getPollById(String pollId,ResultReceiver resultReceiver) {
		provider.getPollService().getPollByPollId(pollId, new EventDataNetworkRequestCallBack<Poll>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<Poll> apiResponse) {
				mCacheManager.addTask(new CacheCallable<Poll>(new PollDAO(), apiResponse.getValue()), this);
			}
		});
	}

	public static void getPollsByItemId(String itemId,ResultReceiver resultReceiver) {
		provider.getPollService().getPollsByItemId(itemId, new EventDataNetworkRequestCallBack<List<Poll>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<Poll>> apiResponse) {
				mCacheManager.addTask(new ListCacheCallable<Poll>(new PollDAO(), apiResponse.getValue()), this);
			}
		});
	}

	/**
	 * The callback receives a List<Badge>; the userId and callback are forwarded to getBadges
	 * without change.
	 */
	public static void getStickers(String userId, NetworkRequestCallBack<List<Badge>> stickersListsNetworkRequestCallBack) {
		provider.getUserV2Service().getBadges(userId,stickersListsNetworkRequestCallBack);

	}
	
	/**
	 * maxDate is final so the callback can pass the same date to the cache task that it sent with
	 * the request.
	 */
	public static void getActivityFeedGroups(final Date maxDate, ResultReceiver resultReceiver) {
		provider.getActivityFeedV2Service().getActivityGroups(maxDate, new EventDataNetworkRequestCallBack<List<ActivityFeedGroup>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<ActivityFeedGroup>> apiResponse) {
				// The fourth argument is null here; the hashtag, user and item feed fetches pass
				// their id in that position, so this call queues the general feed with no id.
				mCacheManager.addTask(new ListCacheCallable<ActivityFeedGroup>(new ActivityFeedDAO(), apiResponse.getValue(), maxDate, null), this);
			}
		});
	}

	public static void getActivityFeedForHashTag(final Date maxDate, final String hashTagId, ResultReceiver resultReceiver) {
		provider.getActivityFeedV2Service().getActivitiesForHashtag(hashTagId, maxDate, new EventDataNetworkRequestCallBack<List<ActivityFeedGroup>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<ActivityFeedGroup>> apiResponse) {
				// The argument order differs from the service call, which takes hashTagId before
				// maxDate, while the cache task takes maxDate before hashTagId.
				mCacheManager.addTask(new ListCacheCallable<ActivityFeedGroup>(new ActivityFeedDAO(), apiResponse.getValue(), maxDate, hashTagId), this);
			}
		});
	}

	
	public static void getActivityFeedForUser(final Date maxDate,final String userId, ResultReceiver resultReceiver) {
		provider.getActivityFeedV2Service().getActivitiesForUser(userId, maxDate, new EventDataNetworkRequestCallBack<List<ActivityFeedGroup>>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<List<ActivityFeedGroup>> apiResponse) {
				// Same pattern as the hashtag feed, with userId in the id position.
				mCacheManager.addTask(new ListCacheCallable<ActivityFeedGroup>(new ActivityFeedDAO(), apiResponse.getValue(), maxDate, userId), this);
			}
		});
	}
	
	public static void getActivityFeedForItem(final Date maxDate, final String itemId, ResultReceiver resultReceiver) {
		provider.getActivityFeedV2Service().getActivitiesForItem(itemId,maxDate, new EventDataNetworkRequestCallBack<List<ActivityFeedGroup>>(resultReceiver) {
			
			@Override
			protected void cacheResult(ApiResponse<List<ActivityFeedGroup>> apiResponse) {
				// The feed groups are always queued first; a showup list is queued second only
				// when the response carries a supplement.
				mCacheManager.addTask(new ListCacheCallable<ActivityFeedGroup>(new ActivityFeedDAO(), apiResponse.getValue(), maxDate, itemId), this);
				// Only a SupplementalApiResponse has a supplement to read; a plain ApiResponse
				// skips the showup caching entirely.
				if (apiResponse instanceof SupplementalApiResponse<?,?>) {
					SupplementalApiResponse<List<ActivityFeedGroup>, ?> supplementalApiResponse = (SupplementalApiResponse<List<ActivityFeedGroup>, ?>) apiResponse;
					// The cast requires that an item feed supplement be a
					// ShowupSupplementResponse; any other supplement type would throw a
					// ClassCastException inside cacheResult.
					ShowupSupplementResponse showupSupplementResponse = (ShowupSupplementResponse) supplementalApiResponse.getSupplement();					
					// This queues a second task on the same callback, this time pairing ShowUpDAO
					// with the supplement's showups.
					mCacheManager.addTask(new ListCacheCallable<Showup>(new ShowUpDAO(), showupSupplementResponse.getShowUps()), this);
				}
			}
		});
	}


	public static void getActivityFeedItem(String activityId, ResultReceiver resultReceiver) {
		provider.getActivityFeedV2Service().getActivity(activityId, new EventDataNetworkRequestCallBack<ActivityFeedItem>(resultReceiver) {
			@Override
			protected void cacheResult(ApiResponse<ActivityFeedItem> apiResponse) {
				// A single activity is cached through ActivityFeedDAO with the plain
				// CacheCallable, unlike the feed fetches above, which use the list form with a
				// date and id.
				mCacheManager.addTask(new CacheCallable<ActivityFeedItem>(new ActivityFeedDAO(), apiResponse.getValue()), this);
			}
		});
	}

	
	/**
	 * No callback and no return value; anything the utilities service fetches stays with that
	 * service.
	 */
	public static void getOhShitFile(){		
		provider.getUtilitiesService().getOhShitFile();
	}
	
	public static void getSimulateError(int errorCode){
		// handleResponse is left empty, so whatever the server returns for the simulated error is
		// discarded and nothing reaches the caller.
		NetworkRequestCallBack<Boolean> networkRequestCallBack = new NetworkRequestCallBack<Boolean>() {
			@Override
			protected void handleResponse(ApiResponse<Boolean> responseField) {
			}
		};
		// errorCode is forwarded unchanged together with the callback that ignores the response.
		provider.getUtilitiesService().simulateError(errorCode , networkRequestCallBack);
	}

	public static void uploadProfileImage(byte[] image,
			NetworkRequestCallBack<Image> networkRequestCallBack) {
		// The raw image bytes go to updateProfileImage, and the callback receives the resulting
		// Image.
		provider.getUserV2Service().updateProfileImage(image, networkRequestCallBack);
	}
	
	/**
	 * Calls createJavaScriptSDKUrl() on the {@link me.welretor.api.impl.ServiceProvider ServiceProvider}
	 * @param jsSdkBase
	 * @return the URL
	 */
	public static String createJavaScriptSDKUrl(String jsSdkBase) {
        // Like signWithOauth, this returns synchronously from the provider rather than through a
        // callback.
        return provider.createJavaScriptSDKUrl(jsSdkBase);
    }

}
