/*
 * Shows a message naming the micro app when a title was passed, or a generic message otherwise.
 * The route is used only for the view metric.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Shown for a micro app (or a link) this version of the app doesn't know: says so, with the micro app's title.
 */
public class MicroAppErrorFragment extends BaseFragment {

    public static final String ARGS = "ARGS";
    public static final String TITLE = "TITLE";

    /**
     * Stores the route and title in the arguments, so both survive the fragment being recreated.
     */
    public static MicroAppErrorFragment createInstance(String route, String title) {
        MicroAppErrorFragment fragment = new MicroAppErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, route);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.microapp_error_fragment, container, false);
        TextView messageView = (TextView) view.findViewById(R.id.microapp_error_message);
        // Missing arguments behave like a missing title.
        String title = getArguments() != null ? getArguments().getString(TITLE) : null;
        // A blank title keeps the current action bar title and shows the message without a name.
        if (StringUtils.isNotBlank(title)) {
            setFlockActionBarTitle(title);
            messageView.setText(getString(R.string.microapp_error_message_with_title, title));
        } else {
            messageView.setText(R.string.microapp_error_message);
        }
        return view;
    }

    @Override
    public String getViewTrackerConstant() {
        return "microAppError";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder metric = MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant());
        // The route is attached to the metric only when it is not blank.
        String route = getArguments() != null ? getArguments().getString(ARGS) : null;
        if (StringUtils.isNotBlank(route)) {
            metric.addMetadata("Route", route);
        }
        metric.track();
    }
}
