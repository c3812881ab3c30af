package me.welretor.http;

/**
 * Told how an upload is going while a request body is written out.
 */
public interface UploadProgressListener {

    /**
     * @param bytesTransferred how many more bytes (characters for text bodies) were written since the last call
     */
    void onUploadTransferUpdate(int bytesTransferred);
}
