/*
 * A fragment that shows one profile image at full size. It reads the URL from the hosting
 * activity's intent under IMAGE_URL_KEY, rewrites it with Utils.formatFullScaleImageSizeUrl, and
 * loads it into the injected image view with Picasso.
 */
package me.welretor.ui.user.profilev2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.StringUtils;

public class FullProfileImageFragment extends BaseFragment {
	
	
	public static final String IMAGE_URL_KEY = "imageurl";
	private Context	mContext;
	@InjectView(R.id.gallery_image_view)
	ImageView	mImageView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept as the context because onCreateView needs it for both the URL
		// formatting and Picasso.
		mContext = activity; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.full_profile_image_fragment, container, false);
		ButterKnife.inject(this, view);
		String imageUrl = getActivity().getIntent().getStringExtra(IMAGE_URL_KEY);
		// A missing or blank URL skips loading, so the image view stays empty.
		if(StringUtils.isNotBlank(imageUrl)){
			imageUrl = Utils.formatFullScaleImageSizeUrl(imageUrl, mContext);
			loadImage(imageUrl);
		}
		return view;
	}
	
	private void loadImage(String  imageUrl){
		// fit() waits until the view is measured, and centerInside scales the image so all of it
		// shows without changing its aspect ratio.
		Picasso.with(mContext)
		.load(imageUrl)
		.fit()
		.centerInside()
		.into(mImageView);
		
	}

}
