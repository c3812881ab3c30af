package me.welretor.image;

import android.net.Uri;

/**
 * Told where a downloaded image was stored (see {@link DownloadImageTask} when it doesn't open the gallery).
 */
public interface IImageDownloadedCallback {

    /**
     * Receives the URI the downloaded image was stored at.
     */
    void imageDownloaded(Uri downloadedImageUri);
}
