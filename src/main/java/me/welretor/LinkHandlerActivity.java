package me.welretor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * This activity starts when the user clicks on a DD link from an outside source.
 * This activity hosts no UI.
 */
public class LinkHandlerActivity extends FragmentActivity {

	private static final int LINKHANDLER_ACTIVITY = 0;

	/**
	 * The scheme used by this app's links is "dd-" followed by the bundle id. It is read once,
	 * when the class loads, and REGEX below is built from it.
	 */
	private static String bundleId = "dd-" + StateManager.getBundleId(WelreTorApplication.getInstance());

	/**
	 * Matches the app-specific scheme and host part of a link, which is replaced by "dd://" before routing.
	 */
	private static final String REGEX = bundleId + "://.+?/";

	/**
	 * Runs the link's route only when the link's host part equals the selected event's id. With no
	 * selected event it goes to onboarding; with a different event it asks for one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Intent data:
		Uri data = getIntent().getData();
		if (data != null) {
			Admin selectedEvent = EventConfigManager.getInstance(this)
					.getEventConfig();

			// If no event is selected, then the user is likely not signed in yet,
			// so send them to the login flow 
			if (StringUtils.isBlank(selectedEvent.getId())) {
				// Not logged in yet, go to the registration flow
				startOnBoardingActivity();
			} else {
				// Check whether the eventId embedded in the URL matches the currently selected event
				String routeMatch = ".+://(.+?)/.+";
				Pattern pattern = Pattern.compile(routeMatch);
				Matcher matcher = pattern.matcher(data.toString());

				// If the link carries an event id that differs from the selected one,
				// make the user pick the correct event first.
				if (matcher.matches()) {
					DDLog.d("Pattern", "Pattern matched");
					String eventId = matcher.group(1);
					// If our current eventId matches the one passed in the route
					// then go ahead and send the user to the right place.
					if (selectedEvent.getId().equalsIgnoreCase(eventId)) {
						Intent intent = RouteHelper.getIntentFromRoute(data.toString().replaceFirst(REGEX, "dd://"), this, null);
						if (intent != null) {
							startActivity(intent);   
							finish();
						}
					} else {
						startEventPickerActivity();
					}
				
				} else {
					// Simply doesn't match anything, so show a generic error message and quit
					showGenericErrorMessageAndQuit();                
				}
			}
		} else {
			// The link handler activity was started without any data, so show an error message and quit
			showGenericErrorMessageAndQuit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the event picker leads to onboarding. Any other result or request
		// code just closes this activity.
		if (resultCode == RESULT_OK && requestCode == LINKHANDLER_ACTIVITY) {
			startOnBoardingActivity();
			Utils.sendSuicideBroadcast(this);
		} else {
			finish();
		}
	}

	private void startEventPickerActivity() {
		Intent intent = new Intent(this, SignInEventPickerActivity.class);
		// The request code must match the one checked in onActivityResult.
		startActivityForResult(intent, LINKHANDLER_ACTIVITY);
	}

	private void startOnBoardingActivity() {
		Intent intent = OnboardingFlowActivity.createIntent(this);
		startActivity(intent);
		finish();
	}

	private void showGenericErrorMessageAndQuit() {
		Toast.makeText(this, getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
		finish();
	}

}
