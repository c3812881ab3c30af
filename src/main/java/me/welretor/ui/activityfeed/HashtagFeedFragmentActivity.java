package me.welretor.ui.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.ActivityFeedFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity feed of one hashtag (the hashtag route and the #hashtag links of check-ins), titled "#hashtag".
 */
public class HashtagFeedFragmentActivity extends BaseFragmentActivity {

    public static final String ARG_HASHTAG = "hashtag";

    public static Intent createIntent(Context context, String hashtag) {
        Intent intent = new Intent(context, HashtagFeedFragmentActivity.class);
        intent.putExtra(ARG_HASHTAG, hashtag);
        return intent;
    }

    /**
     * The hashtag without its leading '#'s, as the server names it.
     */
    static String normalizeHashtag(String hashtag) {
        return hashtag == null ? null : StringUtils.stripStart(hashtag.trim(), "#");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        String hashtag = normalizeHashtag(getIntent().getStringExtra(ARG_HASHTAG));
        if (StringUtils.isBlank(hashtag)) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (savedInstanceState == null) {
            ActivityFeedFragment fragment = ActivityFeedFragment.createInstance(ActivityFeedFragment.buildHashtagFeedUri(hashtag), null);
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
            MetricBuilder.create().setMetricType("view").setIdentifier("hashtag").addMetadata("Hashtag", hashtag).track();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("#" + hashtag);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
