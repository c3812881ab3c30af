package me.welretor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.CropActivity;
import me.welretor.image.CropFragment;
import me.welretor.image.Utils;

/**
 * Lets the user pick a profile photo: take one with the camera or choose one from the gallery, then crop it to a
 * square ({@link CropActivity}). The activity that owns the picker hands its activity results to
 * {@link #handleOnActivityResult}; the cropped photo is given to the {@link CroppedPhotoHandler}.
 */
public class PhotoPicker {

    /**
     * Results with these codes are always claimed by handleOnActivityResult, so the owning
     * activity's other request codes must differ from them.
     */
    public static final int REQUEST_TAKE_PHOTO = 0x5101;
    public static final int REQUEST_CHOOSE_PHOTO = 0x5102;
    public static final int REQUEST_CROP_PHOTO = 0x5103;

    private static final String TAG = Utils.getLoggerTag(PhotoPicker.class);
    /**
     * The name is always the same, so each photo taken replaces the last one.
     */
    private static final String CAMERA_PHOTO_NAME = "profile_photo.jpg";

    /**
     * Told the cropped photo the user picked.
     */
    public interface CroppedPhotoHandler {
        void handleCroppedPhoto(Uri imageUri);
    }

    private final Activity mActivity;
    private final CroppedPhotoHandler mHandler;
    /**
     * Set by takePhoto. It is not saved, so it is null again after the activity is recreated while
     * the camera runs.
     */
    private File mCameraPhotoFile;

    public PhotoPicker(Activity activity, CroppedPhotoHandler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Asks whether to take a photo or choose one.
     *
     * @param cancelActionIdentifier the metric identifier tracked when the user cancels
     * @param metricBuilder          the metric (with the screen's metadata) to track the cancel with
     */
    public void showSelectPhotoDialog(final String cancelActionIdentifier, final MetricBuilder metricBuilder) {
        CharSequence[] choices = {mActivity.getString(R.string.take_photo), mActivity.getString(R.string.choose_from_gallery)};
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.add_photo)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first choice, take photo; any other index opens the
                        // gallery.
                        if (which == 0) {
                            takePhoto();
                        } else {
                            choosePhoto();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss(), so the cancel listener tracks the
                        // metric, just as for the back key or a touch outside.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metricBuilder != null) {
                            metricBuilder.setMetricType("action").setIdentifier(cancelActionIdentifier).track();
                        }
                    }
                })
                .show();
    }

    /**
     * @return true when the result was one of the picker's (and was handled)
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // Rebuilds the path after the picker was recreated. The fixed name points back at
                // the same file.
                if (mCameraPhotoFile == null) {
                    mCameraPhotoFile = new File(Utils.getCacheDir(mActivity), CAMERA_PHOTO_NAME);
                }
                // The camera can report OK without writing the file. length() is 0 for a missing
                // or empty file, and then nothing is cropped.
                if (resultCode == Activity.RESULT_OK && mCameraPhotoFile != null && mCameraPhotoFile.length() > 0) {
                    // The file name never changes, so Picasso's cached copy of the previous photo
                    // must be dropped first.
                    Picasso.with(mActivity).invalidate(mCameraPhotoFile);
                    cropPhoto(Uri.fromFile(mCameraPhotoFile));
                }
                // Returns true even when the user cancelled, because the request code is the
                // picker's.
                return true;
            case REQUEST_CHOOSE_PHOTO:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    cropPhoto(data.getData());
                }
                return true;
            case REQUEST_CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri croppedUri = data.getParcelableExtra(CropFragment.CROPPED_URI_KEY);
                    if (croppedUri != null) {
                        mHandler.handleCroppedPhoto(croppedUri);
                    } else {
                        // The crop finished with OK but returned no Uri, so an error toast is
                        // shown.
                        Toast.makeText(mActivity, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // startActivityForResult throws when no app handles the intent, so this is checked first.
        if (!Utils.canIntentBeHandled(mActivity, intent)) {
            // no camera app: the gallery is the other way to get a photo
            choosePhoto();
            return;
        }
        File dir = Utils.getCacheDir(mActivity);
        // A failure here is only logged; the camera is still started.
        if (!dir.exists() && !dir.mkdirs()) {
            DDLog.e(TAG, "Can't create " + dir);
        }
        mCameraPhotoFile = new File(dir, CAMERA_PHOTO_NAME);
        // The old photo is deleted so that a stale file can't pass the length check after the
        // camera returns.
        if (mCameraPhotoFile.exists() && !mCameraPhotoFile.delete()) {
            DDLog.e(TAG, "Can't delete " + mCameraPhotoFile);
        }
        // The camera writes the full photo to this file. The result intent may then carry no data,
        // which is why the file is checked instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraPhotoFile));
        mActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted. CATEGORY_OPENABLE limits the choice to Uris that can be
        // opened as streams.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mActivity.startActivityForResult(Intent.createChooser(intent, mActivity.getString(R.string.choose_from_gallery)),
                REQUEST_CHOOSE_PHOTO);
    }

    private void cropPhoto(Uri imageUri) {
        mActivity.startActivityForResult(CropActivity.createIntent(mActivity, imageUri), REQUEST_CROP_PHOTO);
    }
}
