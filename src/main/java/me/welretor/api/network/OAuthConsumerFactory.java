package me.welretor.api.network;

import android.content.Context;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.SigningMethod;
import me.welretor.model.GlobalUser;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the OAuth 1.0a (HMAC-SHA1) consumer that signs one request: the consumer is the app bundle (id, secret);
 * the token depends on the {@link SigningMethod}: the event user's (user id, password token), the global
 * account's (global user id, password token), or none. A token that is not known yet is left out.
 */
public class OAuthConsumerFactory {

    private final SigningMethod mSigningMethod;
    private final String mBundleId;
    private final String mBundleSecret;

    public OAuthConsumerFactory(SigningMethod signingMethod, String bundleId, String bundleSecret) {
        // A null method is stored as NONE, so the switch in create() never runs on null, which
        // would throw.
        mSigningMethod = signingMethod == null ? SigningMethod.NONE : signingMethod;
        mBundleId = bundleId;
        mBundleSecret = bundleSecret;
    }

    /**
     * @return a consumer for HttpURLConnection requests ({@link DefaultOAuthConsumer})
     */
    public OAuthConsumer create() {
        // The bundle id and secret are the consumer credentials on every request. The token below
        // is optional.
        DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(mBundleId, mBundleSecret);
        // The state is read on each call, so each consumer reflects the login at the time it is
        // made.
        Context context = WelreTorApplication.getInstance();

        switch (mSigningMethod) {
            case USER_PASSWORD_TOKEN:
                String userId = StateManager.getUserId(context);
                String passwordToken = StateManager.getPasswordToken(context);
                // A token is set only when both halves are known. Otherwise the request is signed
                // with the consumer alone rather than with a blank token.
                if (StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(passwordToken)) {
                    consumer.setTokenWithSecret(userId, passwordToken);
                }
                break;

            case GLOBAL_USER_PASSWORD_TOKEN:
                GlobalUser globalUser = StateManager.getGlobalUser(context);
                // A missing global user, or a blank id or token, gives a consumer-only signature
                // as well.
                if (globalUser != null && StringUtils.isNotBlank(globalUser.getId())
                        && StringUtils.isNotBlank(globalUser.getPasswordToken())) {
                    consumer.setTokenWithSecret(globalUser.getId(), globalUser.getPasswordToken());
                }
                break;

            case NONE:
            default:
                break;
        }

        return consumer;
    }
}
