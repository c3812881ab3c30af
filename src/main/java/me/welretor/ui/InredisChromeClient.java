/*
 * Extends WebChromeClient so that when web content shows a custom view whose focused child is a
 * VideoView, the video's URI is read from that VideoView's private mUri field by reflection. The
 * video is then opened in VideoViewActivity, started from the Activity given to the constructor.
 * Reflection failures are logged and nothing is launched. The MediaPlayer completion and error
 * callbacks do no work.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.VideoView;

import java.lang.reflect.Field;

import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class InredisChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	private Activity activity;
	private static final String TAG = LogUtils.getTag(InredisChromeClient.class);
	
	public InredisChromeClient(Activity activity){
		this.activity = activity;
	}
	
	public boolean onError(MediaPlayer arg0, int arg1, int arg2){
		// Returning false means the error is not handled here.
		return false;
	}
	
	public void onCompletion(MediaPlayer arg0){}

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

        if (view instanceof ViewGroup) {
            ViewGroup customViewGroup = (ViewGroup) view;
            // Only the focused child is checked; a VideoView that does not have focus is ignored.
            if (customViewGroup.getFocusedChild() instanceof VideoView) {
                VideoView videoView = (VideoView) customViewGroup.getFocusedChild();
                try {
                    // VideoView keeps its source in a private field, read it via reflection
                    Field uriField = VideoView.class.getDeclaredField("mUri");
                    uriField.setAccessible(true);
                    Uri uri = (Uri) uriField.get(videoView);
                    // A VideoView with no URI set launches nothing.
                    if (uri != null) {
        				Intent intent = VideoViewActivity.createIntent(activity, uri);
        				activity.startActivity(intent);
                    }

                } catch (NoSuchFieldException e) {
                    DDLog.e(TAG,  e.getLocalizedMessage(),  e);
                } catch (IllegalArgumentException e) {
                    DDLog.e(TAG,  e.getLocalizedMessage(),  e);
                } catch (IllegalAccessException e) {
                    DDLog.e(TAG,  e.getLocalizedMessage(),  e);
                }
            }
        }
    }
}
