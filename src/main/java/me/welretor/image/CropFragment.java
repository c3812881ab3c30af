/*
 * Loads the image whose URI is passed in the arguments, shows it in a square, fixed-aspect crop
 * view, and returns the cropped result to the hosting activity. The load starts in
 * onPrepareOptionsMenu, decoded by Picasso at screen size into the target field. Done stays
 * disabled until the bitmap arrives, and a failed load finishes the activity with RESULT_CANCELED.
 * Choosing Done saves the crop to the media store and sets RESULT_OK with the resulting URI under
 * CROPPED_URI_KEY. onAttach and onCreate must run first, to set the context and read the URI the
 * load uses.
 */
package me.welretor.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.edmodo.cropper.CropImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;

import me.welretor.R;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class CropFragment extends BaseFragment {

    public final static String CROPPED_URI_KEY = "croppedimageuri";
    public final static String IMAGE_URI_KEY = "imageuri";
    private Uri mImageUri;
    @InjectView(R.id.crop_image_view)
    CropImageView mCropImageView;

    private MenuItem mDoneMenuItem;
    private Context mContext;

    /**
     * The only shown way to supply the URI that onCreate reads from the arguments.
     */
    public static Fragment createFragment(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable(IMAGE_URI_KEY, imageUri);

        CropFragment fragment = new CropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.crop_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Disabled on every menu preparation and re-enabled only by onBitmapLoaded, so Done cannot
        // be chosen before there is an image to crop.
        mDoneMenuItem = menu.findItem(R.id.crop_done_menu_item);
        mDoneMenuItem.setEnabled(false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Each call to this method starts a new load, scaled down to fit the display while keeping
        // the image's aspect ratio.
        Picasso.with(mContext).load(mImageUri).resize(width, height).centerInside().into(target);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.crop_done_menu_item) {
            Intent returnIntent = new Intent();
            // The extra can be null when saving the crop fails.
            returnIntent.putExtra(CROPPED_URI_KEY, getUriFromCrop());
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without createFragment has no arguments, and this line would throw.
        mImageUri = getArguments().getParcelable(IMAGE_URI_KEY);
        setHasOptionsMenu(true);
    }

    @Override
    public String getViewTrackerConstant() {
        return "crop";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cropper, container, false);
        // Binds mCropImageView from the inflated layout.
        ButterKnife.inject(this,view);

        return view;
    }

    @Override
    protected void trackFragmentView() {

    }


    /**
     * Gets the crop as a bitmap, inserts it into the media store titled "crop", and converts the
     * returned content URI with Utils.getRealPathFromURI. Returns null when the view is not bound
     * or any step throws, after logging the error.
     */
    private Uri getUriFromCrop() {
        String path;
        Uri uri = null;

        if (mCropImageView != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap inImage = mCropImageView.getCroppedImage();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            try {
                path = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), inImage, "crop", null);
                uri = Utils.getRealPathFromURI(mContext, Uri.parse(path));
            } catch (Exception e) {
                DDLog.e(LogUtils.getTag(this.getClass()), "Error creating image file", e);
            }
        }
        return uri;
    }

    /**
     * Kept in a field so the target stays strongly reachable while Picasso loads into it.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            // Orientation is corrected using the source URI, since the decoded bitmap alone may be
            // rotated.
            Bitmap correctedBitmap = UIUtils.correctImageOrientation(mImageUri.toString(), bitmap);
            mCropImageView.setImageBitmap(correctedBitmap);
            // Locks the crop box to a 1:1 square.
            mCropImageView.setAspectRatio(1, 1);
            mCropImageView.setFixedAspectRatio(true);
            mCropImageView.setVisibility(View.VISIBLE);
            // Null check in case the menu has not been prepared when the bitmap arrives.
            if (mDoneMenuItem != null) {
                mDoneMenuItem.setEnabled(true);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Skipped when the fragment is no longer added, since getActivity could then be null.
            if(isAdded()) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
