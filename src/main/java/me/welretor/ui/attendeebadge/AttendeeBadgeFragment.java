/*
 * Shows a full-screen attendee badge: the signed-in user's identifier, name and event name, and a
 * barcode of the identifier sized to the screen height. The argument string picks the format, Code
 * 128 when it contains "type=128" and a QR code otherwise. The code is redrawn on orientation
 * changes because its size depends on the screen. Window brightness is saved and raised to full in
 * onResume, then set back to the saved value in onPause.
 */
package me.welretor.ui.attendeebadge;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class AttendeeBadgeFragment extends BaseFragment
{
	private static final String LOG_TAG = LogUtils.getTag(AttendeeBadgeFragment.class);

	//Take up 70% of the screen vertically
	private static final int HEIGHT_CODE_PERCENT = 70;
	private User mUser;
	/**
	 * These views are bound by ButterKnife.inject in onCreateView and are null before it runs.
	 */
	@InjectView(R.id.attendee_badge_attendee_identifier) TextView mUserIdentifierTextView;
	@InjectView(R.id.attendee_badge_code_image) ImageView mCodeImage;
	@InjectView(R.id.attendee_badge_event_name) TextView mEventNameTextView;
	@InjectView(R.id.attendee_badge_attendee_name) TextView mUserNameTextView;
	/**
	 * Window brightness saved in onResume; the window default of -1 means no override of the
	 * system setting.
	 */
	private float mInitialBrightness;

	public static AttendeeBadgeFragment createInstance(String code)
	{
		AttendeeBadgeFragment fragment = new AttendeeBadgeFragment();
		Bundle args = new Bundle();
		// The string only picks the barcode format in getBarCodeFormat; the encoded data is the
		// user identifier.
		args.putString("ARGS", code);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set the screen to full brightness. Restoring the screen brightness is done in onPause.
		storeScreenBrightness();
		// Stored before adjusting so onPause can restore it; in the other order the saved value
		// would be 1.0.
		adjustScreenBrightness(1.0f);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		restoreInitialScreenBrightness();
	}



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.attendee_badge_layout, container, false);
		ButterKnife.inject(this,rootView);

		// The user is kept in a field so generateCode can run again on a configuration change.
		mUser = StateManager.getUser(getActivity());
		mUserIdentifierTextView.setText(mUser.getUserIdentifierId());
		mUserNameTextView.setText(mUser.createFullUserNameString());

		mEventNameTextView.setText(EventConfigManager.getInstance(getActivity()).getEventConfig().getName());
		generateCode(mUser);

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Any other orientation value leaves the current bitmap in place.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ))
		{
			generateCode(mUser);
		}
		super.onConfigurationChanged(newConfig);
	}

	private void generateCode(User user)
	{
		//Get the screen size so we can make the code appropriate to the view
		int screenHeightInPixels = (int) Utils.getScreenHeightInPixels(getActivity());

		// Integer math, e.g. a 1920 px tall screen gives 1920*70/100 = 1344 px.
		int codeHeight = (screenHeightInPixels*HEIGHT_CODE_PERCENT)/100;

		BarcodeFormat format = getBarCodeFormat(getArguments().getString("ARGS"));

		Bitmap codeBitmap = null;
		try 
		{
			// The same size is requested for width and height, but the bitmap takes the size of
			// the matrix zxing returns.
			codeBitmap = createCodeImage(user.getUserIdentifierId(), format, codeHeight);
			mCodeImage.setImageBitmap(codeBitmap);
		} 
		catch (WriterException e) 
		{
			DDLog.e(LOG_TAG, e.getMessage(), e);
			// On failure the image view keeps what it showed before and a short toast is shown.
			Toast.makeText(getActivity(), "Failed to generate user badge. ", Toast.LENGTH_SHORT).show();
		}
	}

	private BarcodeFormat getBarCodeFormat(String barCodeUrl)
	{
		BarcodeFormat format = null;
		// Lowercasing makes the test case-insensitive, so "TYPE=128" also picks Code 128; the
		// argument must not be null here.
		barCodeUrl = barCodeUrl.toLowerCase();
		if(barCodeUrl.contains("type=128"))
		{
			format = BarcodeFormat.CODE_128;
		}
		else
		{
			format = BarcodeFormat.QR_CODE;
		}
		return format;
	}

	private Bitmap createCodeImage(String usernames, BarcodeFormat format, int resolution) throws WriterException 
	{
		Hashtable<EncodeHintType, String> hints= new Hashtable<EncodeHintType, String>();
		// The UTF-8 hint lets identifiers with non-ASCII characters be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		MultiFormatWriter mfw = new MultiFormatWriter();
		BitMatrix bm = mfw.encode(usernames, format, resolution, resolution, hints);

		int width = bm.getWidth();
		int height = bm.getHeight();
		int[] pixels = new int[width * height];
		for( int y = 0; y < height; y++ ){
		  int offset = y * width;
		  for( int x = 0; x < width; x++){
		    // Row-major layout: pixel (x, y) goes to index y*width + x, set modules black and the
		    // rest white.
		    pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
		  }
		}

		Bitmap codeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals the width because the rows are packed with no padding.
		codeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return codeBitmap;
	}

	private void storeScreenBrightness()
	{
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
		mInitialBrightness = layoutParams.screenBrightness;
	}

	private void adjustScreenBrightness(@FloatRange(from = 0.0, to = 1.0) float screenBrightness)
	{
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
		layoutParams.screenBrightness = screenBrightness;
		getActivity().getWindow().setAttributes(layoutParams);
	}

	private void restoreInitialScreenBrightness()
	{
		// Restores the value saved in the most recent onResume.
		adjustScreenBrightness(mInitialBrightness);
	}
}
