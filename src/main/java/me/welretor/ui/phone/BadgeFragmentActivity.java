/*
 * Opens one badge full screen. createIntent packs the badge and its acquired flag into the intent,
 * and onCreatePane unpacks them and hands them to BadgeFragment. BadgeFragment carries them as
 * fragment arguments and fills the badge_single layout from them. The acquired flag only decides
 * which of the badge's two image URLs is loaded.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.model.Badge;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * One badge, large, with its name and description. The badge comes as a serializable extra under the key
 * R.string.badges (as the achievements card sends it); {@link #ARG_ACQUIRED} tells whether the user earned it.
 */
public class BadgeFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARG_ACQUIRED = "acquired";

    /**
     * The badge is stored under the string of R.string.badges, read through the context, so
     * onCreatePane must look it up with the same resource string.
     */
    public static Intent createIntent(Context context, Badge badge, boolean acquired) {
        Intent intent = new Intent(context, BadgeFragmentActivity.class);
        intent.putExtra(context.getString(R.string.badges), badge);
        intent.putExtra(ARG_ACQUIRED, acquired);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Badge badge = (Badge) getIntent().getSerializableExtra(getString(R.string.badges));
        // Defaults to true, so an intent without the flag shows the badge as earned, with its
        // normal image.
        boolean acquired = getIntent().getBooleanExtra(ARG_ACQUIRED, true);
        return BadgeFragment.createInstance(badge, acquired);
    }

    public static class BadgeFragment extends Fragment {

        private static final String ARG_BADGE = "badge";

        /**
         * Arguments live in a Bundle rather than in fields, so the system can restore them when it
         * recreates the fragment.
         */
        public static BadgeFragment createInstance(Badge badge, boolean acquired) {
            BadgeFragment fragment = new BadgeFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_BADGE, badge);
            args.putBoolean(ARG_ACQUIRED, acquired);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.badge_single, container, false);
            Badge badge = (Badge) getArguments().getSerializable(ARG_BADGE);
            // Without a badge there is nothing to show, so the host activity is closed and the
            // empty inflated view is returned.
            if (badge == null) {
                getActivity().finish();
                return view;
            }
            boolean acquired = getArguments().getBoolean(ARG_ACQUIRED);
            getActivity().setTitle(badge.getName());
            ((TextView) view.findViewById(R.id.badge_name)).setText(badge.getName());
            ((TextView) view.findViewById(R.id.badge_description)).setText(badge.getDescription());
            // For example, an unearned badge (acquired false) uses getDisabledImageUrl. When the
            // chosen URL is null or empty, the image view is left as inflated.
            String url = acquired ? badge.getImageUrl() : badge.getDisabledImageUrl();
            if (StringUtils.isNotEmpty(url)) {
                Picasso.with(getActivity()).load(url).fit().centerInside().into((ImageView) view.findViewById(R.id.badge_image));
            }
            return view;
        }
    }
}
