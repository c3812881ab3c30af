/*
 * Shows and hides a banner that explains no network connection was found, with a slide animation.
 * ButterKnife binds the container and message views in onCreateView, which also loads both
 * animations, so showing, hiding or setting text before the view exists would hit null fields.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;

import org.apache.commons.lang3.StringUtils;

public class NoNetworkConnectionFragment extends Fragment {

    @InjectView(R.id.no_connection_parent_layout) LinearLayout mContainer;
    @InjectView(R.id.no_connection_message_textview) TextView mErrorMessageTextView;
    
    private Animation inAnimation;
    private Animation outAnimation;
    
    public void showNoNetworkErrorFrame() {
    	mContainer.setVisibility(View.VISIBLE);
    	mContainer.startAnimation(inAnimation);
    }
    
    public void hideNoNetworkErrorFrame() {
    	// Visibility changes before the animation starts, so the container is already gone when
    	// the out animation runs.
    	mContainer.setVisibility(View.GONE);
    	mContainer.startAnimation(outAnimation);
    }
    
    public void setErrorMessageText(String error) {
    	// A null or blank message falls back to the default no-connection string. getString needs
    	// the fragment to be attached.
    	String errString = StringUtils.isBlank(error)? getString(R.string.no_network_connection_found_) : error;
    	mErrorMessageTextView.setText(errString);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	inAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_top);
    	outAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_top);
        final View view = inflater.inflate(R.layout.no_connection_layout, container, false);
        ButterKnife.inject(this, view);
        return view;
    }
    
}
