/*
 * Hosts one PollFragment, taking either a poll id or a whole poll from its intent and passing
 * whichever is present into the fragment's arguments; an id wins when both are set. With neither,
 * it shows an error toast and closes.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.Poll;

import org.apache.commons.lang3.StringUtils;

public class PollFragmentActivity extends BaseFragmentActivity {

	private static final String POLL_ID = "pollid";
	private static final String POLL_DATA_KEY = "poll_args";

	public static Intent createIntent(Context context, String pollId) {
		Intent intent = new Intent(context, PollFragmentActivity.class);
		intent.putExtra(POLL_ID, pollId);
		return intent;
	}

	public static Intent createIntent(Context context, Poll poll) {
		Intent intent = new Intent(context, PollFragmentActivity.class);
		intent.putExtra(POLL_DATA_KEY, poll);
		return intent;
	}

	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		Poll poll = (Poll) getIntent().getSerializableExtra(POLL_DATA_KEY);
		String pollId = getIntent().getStringExtra(POLL_ID);

		if (StringUtils.isBlank(pollId) && poll == null) {
			Toast.makeText(
					this,
					this.getString(R.string.error_bad_screen_configuration_),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Fragment fragment = null;
		if (StringUtils.isNotBlank(pollId)) {
			fragment = PollFragment.createInstance(pollId);
		} else {
			fragment = PollFragment.createInstance(poll);
		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, and adding again would stack a second copy.
		if (args == null) getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root_container, fragment).commit();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home-as-up simply closes this screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
