/*
 * Fetches an image from a content URI or an HTTP URL, writes it to a JPEG file through
 * Utils.storeBitmap, and reports the result. doTask picks the source by URL prefix and the target
 * folder by mViewInGallery: a folder under external storage when viewing in the gallery, otherwise
 * Utils.getCacheDir. onAsynTaskComplete then receives that File, or null on any failure, shows a
 * toast, and asks the media scanner to index the file. The scan callback either opens the indexed
 * URI with an ACTION_VIEW intent or hands it to the registered IImageDownloadedCallback.
 */
package me.welretor.image;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.R;
import me.welretor.action.AsyncTasker;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTasker<File> {
  private static final String TAG = DownloadImageTask.class.getSimpleName();

  private static final String IMAGE_DIR = "Hive";

  private Context mContext;
  /**
   * Receives the scanned content URI only when mViewInGallery is false; it may stay null, in which
   * case the URI is dropped.
   */
  private IImageDownloadedCallback mImageDownloadedCallback;

  // determines if the downloaded image should be directly viewed in the gallery
  // app or the path is returned via the IImageDownloadedCallback
  private boolean mViewInGallery = true;

  /**
   * Keeps the default mViewInGallery of true, so the stored image is opened in a viewer after
   * scanning.
   */
  public DownloadImageTask(Context context, String message) {
    super(context, message);
    mContext = context;
  }

  public DownloadImageTask(Context context, String message, boolean viewInGallery) {
    super(context, message);
    mContext = context;
    mViewInGallery = viewInGallery;
  }

  public void setImageDownloadedCallback(IImageDownloadedCallback cb) {
    mImageDownloadedCallback = cb;
  }

  @Override
  public void onAsynTaskComplete(File downloadedBitmap) {
    // A null file means either the source could not be opened or storing failed; both cases end in
    // the same failure toast.
    if (downloadedBitmap != null) {
      Toast.makeText(mContext, mContext.getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();
      // The scan callback supplies the media content URI, which the view intent and the callback
      // use in place of the raw file path.
      MediaScannerConnection.scanFile(mContext, new String[] {downloadedBitmap.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
          // only if we're not viewing in gallery,  do we need to send the path to the IImageDownloadedCallback
          if (mViewInGallery) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setData(uri);
            mContext.startActivity(intent);
          } else if (mImageDownloadedCallback != null) {
            mImageDownloadedCallback.imageDownloaded(uri);
          }
        }
      });
    } else {
      Toast.makeText(mContext, mContext.getString(R.string.unable_to_download_image), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public File doTask(String... params) {
    String url = params[0];
    InputStream inputStream;
    String path;
    // A null stream is passed on unchanged; storeBitmap catches the NullPointerException from
    // reading it and returns null, which onAsynTaskComplete reports as a failure.
    inputStream = downloadBitmap(url);
    if (mViewInGallery) {
      path = Environment.getExternalStorageDirectory().toString() + "/" + IMAGE_DIR;
    } else {
      path = Utils.getCacheDir(mContext).getAbsolutePath();
    }
    return Utils.storeBitmap(inputStream, path);
  }

  private InputStream downloadBitmap(String url) {
    if (url.startsWith("content://")) {
      return downloadBitmapContentUri(url);
    } else {
      return downloadBitmapHttp(url);
    }
  }

  /**
   * Returns the entity's content stream for a 200 response, or null for any other status or a
   * protocol or I/O error; storeBitmap reads that stream and closes it after a successful copy.
   */
  private InputStream downloadBitmapHttp(String url) {
    HttpGet method = new HttpGet(url);
    HttpClient client = new DefaultHttpClient();
    InputStream inputStream = null;
    HttpResponse response;
    try {
      response = client.execute(method);

      int status = response.getStatusLine().getStatusCode();
      if (status != HttpStatus.SC_OK) {
        DDLog.e(TAG, "Error downloading image. Status code: " + status + ", URL: " + url);
      } else {
        HttpEntity entity = response.getEntity();
        inputStream = entity.getContent();
      }
    } catch (ClientProtocolException e) {
      CrashReportUtils.reportException(e);
      DDLog.e(TAG, "Error downloading image from url: " + url, e);
    } catch (IOException e) {
      CrashReportUtils.reportException(e);
      DDLog.e(TAG, "Error downloading image from url: " + url, e);
    }
    return inputStream;
  }

  /**
   * Returns null for a null string or when the resolver cannot open the URI.
   */
  private InputStream downloadBitmapContentUri(String uriString) {
    InputStream inputStream = null;
    if (uriString != null) {
      Uri uri = Uri.parse(uriString);
      try {
        inputStream = mContext.getContentResolver().openInputStream(uri);
      } catch (FileNotFoundException e) {
        CrashReportUtils.reportException(e);
        DDLog.e(TAG, "Error downloading image from content URI: " + uriString, e);
      }
    }
    return inputStream;
  }
}
