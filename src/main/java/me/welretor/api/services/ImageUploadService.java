/*
 * Uploads one or more local images to the server in the background. Static helpers put an item id,
 * a list of image Uris and flags for the upload kind into an intent and start the service.
 * onHandleIntent copies those extras into fields and encodes every image once through
 * getImageBytes to total their sizes, aborting if any image yields no bytes. It then shows a
 * foreground notification, encodes each image again and sends it through uploadPhoto. A server
 * response leads to a broadcast, a media store deletion and a toast in onPhotoUploaded; the flag
 * fields decide both how images are decoded and which server call is made.
 */
package me.welretor.api.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.events.PhotoUploadedEvent;
import me.welretor.image.ImageResizerUtil;
import me.welretor.model.Image;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so the
 * instance fields below are reused by each queued intent in turn.
 */
public class ImageUploadService extends IntentService{

    /**
     * Action of the broadcast sent after each successful upload; its payload sits under
     * PHOTO_UPLOAD_RESULT_KEY.
     */
    public static final String PHOTO_UPLOADED_ACTION = "me.welretor.photo_uploaded";
    public static final String PHOTO_UPLOAD_RESULT_KEY = "photoUploadResult";
    public static final String SERVICE_NAME = "ImageUploaderService";
    /**
     * Id for the foreground notification posted by updateNotification and removed through
     * stopForeground.
     */
    public final static int NOTIFICATION_ID = 2603;
    private static final String TAG = ImageUploadService.class.getSimpleName();

    /**
     * The flag keys are tested with hasExtra, so their presence matters and the stored boolean
     * value is never read.
     */
    public static final String IS_PROFILE_PHOTO_KEY = "isProfilePhoto";
    public static final String IS_CONTACT_PHOTO_KEY = "isContactPhoto";
    public static final String ITEM_ID_KEY = "itemId";
    public static final String IS_CHECKIN_KEY = "isCheckinPhoto";
    public static final String IMAGE_URIS_KEY = "imageUris";

    private String mCheckinId;
    private final IBinder mBinder = new ImageUploadBinder();
    /**
     * Uris of the current job, appended from the intent and cleared only after the upload loop
     * finishes.
     */
    private ArrayList<Uri> mImageUris = new ArrayList();
    /**
     * Running total of encoded byte counts from the first pass of onHandleIntent.
     */
    private int mImagesSize = 0;
    private int mBytesUploaded = 0;
    /**
     * Zero-based index of the image being sent; getContentText shows it plus one.
     */
    private int mCurrentlyUploadingPhoto = 0;
    private boolean mIsCheckinPhoto = false;
    private boolean mIsProfilePhoto = false;
    private boolean mIsContactPhoto = false;

    /**
     * The system creates services through the no-argument constructor further down, which passes
     * SERVICE_NAME here.
     */
    public ImageUploadService(String name) {
        super(name);
    }

    public static void uploadCheckinPhoto(Context context, String checkinId, Uri imageUri){
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(imageUri);
        uploadCheckinPhotos(context, checkinId, uris);
    }

    public static void uploadCheckinPhotos(Context context, String checkinId, ArrayList<Uri> imageUris){
        Intent intent = createIntent(context, checkinId, imageUris);
        intent.putExtra(IS_CHECKIN_KEY, true);
        context.startService(intent);
    }

    /**
     * The profile branch of uploadPhoto ignores the item id, so checkinId only travels in the
     * intent.
     */
    public static void uploadProfilePhotos(Context context, String checkinId, Uri imageUri){
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(imageUri);
        Intent intent = createIntent(context, checkinId, imageUris);
        intent.putExtra(IS_PROFILE_PHOTO_KEY, true);
        context.startService(intent);
    }

    /**
     * Sets both flags: uploadPhoto takes the profile branch, while getImageBytes reads the Uri
     * through loadContactPhotoThumbnail instead of as a file path.
     */
    public static void uploadContactProfilePhoto(Context context, String checkinId, Uri imageUri){
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(imageUri);
        Intent intent = createIntent(context, checkinId, imageUris);
        intent.putExtra(IS_PROFILE_PHOTO_KEY,true);
        intent.putExtra(IS_CONTACT_PHOTO_KEY,true);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mCheckinId = intent.getStringExtra(ITEM_ID_KEY);
        // Reads the list back as the serializable extra under which createIntent stored it.
        ArrayList<Uri> imageUris = (ArrayList<Uri>) intent.getSerializableExtra(IMAGE_URIS_KEY);
        if(imageUris != null){
            mImageUris.addAll(imageUris);
        }

        // A contact intent also carries the profile flag, so mIsProfilePhoto is true in that case
        // as well.
        mIsCheckinPhoto = intent.hasExtra(IS_CHECKIN_KEY);
        mIsProfilePhoto = intent.hasExtra(IS_PROFILE_PHOTO_KEY);
        mIsContactPhoto = intent.hasExtra(IS_CONTACT_PHOTO_KEY);

        // First pass only checks that every image encodes and sums the sizes; one failure ends the
        // job before any notification or upload.
        for (Uri imageUri : mImageUris) {
            byte[] image = getImageBytes(imageUri);
            if (image == null || image.length == 0) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }
            mImagesSize += image.length;
        }

        updateNotification();

        // The bytes from the first pass are not kept, so each image is decoded and compressed
        // again here.
        for (Uri imageUri : mImageUris) {
            byte[] photoBytes = getImageBytes(imageUri);
            if (photoBytes == null || photoBytes.length == 0) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }

            uploadPhoto(getBaseContext(),
                    mCheckinId, photoBytes, imageUri);

            mCurrentlyUploadingPhoto++;
        }
        stopForeground(true);

        mImageUris.clear();
    }

    /** The server has the photo (on the main thread): its local copy goes and the user is told. */
    private void onPhotoUploaded(Uri imageUri) {
        try{
            // Removes the media store row whose DATA column equals the Uri path; any failure is
            // only logged, and the toast and event still follow.
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+"=?", new String[]{imageUri.getPath()});
        }catch(Exception e){
            DDLog.e(TAG, e.getLocalizedMessage(), e);
        }
        Toast.makeText(getApplicationContext(), getSuccessfulToastText(), Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post(new PhotoUploadedEvent());
    }

    private static Intent createIntent(Context context, String itemId, ArrayList<Uri> imageUris){
        Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra(ITEM_ID_KEY, itemId);
        intent.putExtra(IMAGE_URIS_KEY, imageUris);
        return intent;
    }

    private void showErrorMessageAndQuit(final String msg){
        // onHandleIntent runs on the worker thread, so the toast is posted to the main looper to
        // be shown.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
        // This removes the notification; the service itself is not stopped, and the caller's
        // return ends the handling of the intent.
        stopForeground(true);
    }

    /**
     * Decodes the image scaled toward the configured upload size, fixes its orientation from the
     * file path and compresses it to JPEG at quality 100. It returns an empty array, never null,
     * on a null bitmap, any exception or an OutOfMemoryError.
     */
    private byte[] getImageBytes(Uri imageUri){
        byte[] encoodedImageBytes = null;
        try{
            int targetWidth = getBaseContext().getResources().getInteger(R.integer.upload_image_width);
            int targetHeight = getBaseContext().getResources().getInteger(R.integer.upload_image_height);

            Bitmap contactImage;

            if (mIsContactPhoto) {
                contactImage = loadContactPhotoThumbnail(imageUri.toString());
            } else{
                contactImage = ImageResizerUtil.decodeSampledBitmapFromFile(imageUri.getPath(), targetWidth, targetHeight);
            }
            Bitmap photoBmp = UIUtils.correctImageOrientation(imageUri.getPath(), contactImage);

            if(photoBmp == null){
                return new byte[0];
            }

            // Only the starting capacity of the growable stream, taken from the bitmap height; a
            // height of 1000 preallocates round(1000*1000*0.9) = 900000 bytes.
            ByteArrayOutputStream imgBaos = new ByteArrayOutputStream((int)Math.round((photoBmp.getHeight() * photoBmp.getHeight()  * 0.9)));
            photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, imgBaos);
            encoodedImageBytes = imgBaos.toByteArray();
            DDLog.i(TAG, "Encoded image size: "+encoodedImageBytes.length);
        }catch(Exception e){
            DDLog.e(TAG, e.getLocalizedMessage(), e);
            encoodedImageBytes = new byte[0];
        }catch (OutOfMemoryError e){
            DDLog.e(TAG, e.getLocalizedMessage(), e);
            encoodedImageBytes = new byte[0];
        }
        return encoodedImageBytes;
    }

    /**
     * Returns null when the file is not found or no descriptor is available; the asset descriptor
     * is closed in every case.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData) {
        Bitmap bitmap = null;
        AssetFileDescriptor afd = null;

        try
        {
            Uri thumbUri;
            // From Honeycomb on, the string is taken as a complete Uri. Before that, it is treated
            // as a path under the legacy Contacts table, and the photo directory is appended to
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                thumbUri=Uri.parse(photoData);
            } else {
                final Uri contactUri = Uri.withAppendedPath(android.provider.Contacts.CONTENT_URI, photoData);
                thumbUri = Uri.withAppendedPath(contactUri, android.provider.Contacts.Photos.CONTENT_DIRECTORY);
            }

            afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e) {
            DDLog.e(TAG, e.getMessage(), e);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    DDLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return bitmap;
    }


    /**
     * The checkin flag wins over the profile flag; with neither set, nothing is sent and
     * onPhotoUploaded never runs. Only exceptions thrown while starting the request are caught
     * here.
     */
    protected void uploadPhoto(Context context, String itemId, byte[] pngBytes, final Uri imageUri) {

        try{
            if(mIsCheckinPhoto){
                // add image to checkin
                ServerApi.uploadImage(itemId, pngBytes, new NetworkRequestCallBack<Image>() {
                    @Override
                    protected void handleResponse(ApiResponse<Image> response) {
                        // The broadcast carries the server's Image value, and only then are the
                        // local file entry and the user notice handled.
                        Intent intent = new Intent();
                        intent.setAction(PHOTO_UPLOADED_ACTION);
                        intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, response.getValue());
                        ImageUploadService.this.sendBroadcast(intent);
                        onPhotoUploaded(imageUri);
                    }
                });
            } else if(mIsProfilePhoto){
                ServerApi.uploadProfileImage(pngBytes, new NetworkRequestCallBack<Image>() {
                    @Override
                    protected void handleResponse(ApiResponse<Image> response) {
                        Intent intent = new Intent();
                        intent.setAction(PHOTO_UPLOADED_ACTION);
                        intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, response.getValue());
                        ImageUploadService.this.sendBroadcast(intent);
                        onPhotoUploaded(imageUri);
                    }
                });
            }

        }catch (Exception e){
            DDLog.e(TAG, e.getMessage(), e);
        }
    }

    private void updateNotification(){
        Intent activityFeedIntent = ActivityFeedFragmentActivity.createIntent(getBaseContext());
        // Tapping the notification opens the activity feed.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, activityFeedIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(getBaseContext());

        mBuilder.setContentTitle(getString(R.string.image_upload))
                .setColor(UIUtils.getPrimaryColor(getApplicationContext()))
                .setLargeIcon(UIUtils.getAppIconAsBitmap(getApplicationContext()))
                .setContentText(getContentText())
                .setSmallIcon(R.drawable.notifications_icon)
                .setProgress(0, 0, true)
                .setTicker(getTickerText())
                .setContentIntent(pendingIntent);

        Notification notification;

        notification = mBuilder.build();
        // Keeps the service in the foreground while the uploads run; stopForeground(true) in
        // onHandleIntent or showErrorMessageAndQuit takes it down.
        startForeground(NOTIFICATION_ID, notification);
    }

    private String getContentText(){
        if(mImageUris.size() == 1){
            return getString(R.string.uploading_photo_);
        }else{
            // With three Uris at index 0 this formats with 1 and 3, a "1 of 3" style text.
            return getString(R.string.uploading_photo_blank_of_blank, mCurrentlyUploadingPhoto+1, mImageUris.size());
        }
    }

    private String getTickerText(){
        if(mImageUris.size() == 1){
            return getString(R.string.uploading_photo_);
        }else{
            return getString(R.string.uploading_photos_);
        }
    }

    private String getSuccessfulToastText(){
        return getString(R.string.photo_uploaded);
    }

    public ImageUploadService() {
        super(SERVICE_NAME);
    }

    public class ImageUploadBinder extends Binder {
        /**
         * Package-private accessor returning the enclosing service.
         */
        ImageUploadService getsService() {
            return ImageUploadService.this;
        }
    }

}
