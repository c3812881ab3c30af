package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import me.welretor.R;

/**
 * Plays, full screen, a video a web page started (see {@link InredisChromeClient}); it closes when the video ends
 * or cannot be played.
 */
public class VideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String EXTRA_VIDEO_URI = "videoUri";
    private static final String STATE_POSITION = "position";

    private VideoView mVideoView;

    public static Intent createIntent(Context context, Uri videoUri) {
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra(EXTRA_VIDEO_URI, videoUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_view);

        Uri uri = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);
        if (uri == null) {
            Toast.makeText(this, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mVideoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(uri);
        if (savedInstanceState != null) {
            mVideoView.seekTo(savedInstanceState.getInt(STATE_POSITION));
        }
        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            outState.putInt(STATE_POSITION, mVideoView.getCurrentPosition());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Toast.makeText(this, getString(R.string.error) + " " + what, Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }
}
