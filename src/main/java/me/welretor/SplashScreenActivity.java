/*
 * Shows a full-screen splash image, resets the saved menu state, and after a short timeout opens
 * the onboarding flow and finishes. The wait runs on a background thread holding a shared lock,
 * while the isAwake flag ensures onboarding starts at most once, posted back through a Handler.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.welretor.image.Utils;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

@SuppressLint("Registered")
public class SplashScreenActivity extends Activity {

    public static final long TIMEOUT = 300;
    protected final Object semaphor = new Object();
    /**
     * Read and written only inside the synchronized block, so threads started by repeated onResume
     * calls post startOnboarding once at most.
     */
    private boolean isAwake = false;
    /**
     * Created during construction on the main thread, so posted runnables run there and can safely
     * start activities.
     */
    private Handler handler = new Handler();
    private ImageView mSplashImageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_screen);

        mSplashImageView = (ImageView) findViewById(R.id.splash_view_image);
        // Resized to the screen's pixel size with centerInside, so the whole image fits without
        // cropping.
        Picasso.with(this).load(R.drawable.splash_screen).resize((int)Utils.getScreenWidthInPixels(this), (int) Utils.getScreenHeightInPixels(this)).centerInside().into(mSplashImageView);

        StateManager.setMenuScrollPosition(this, 0);
        StateManager.setMenuScrollPositionOffset(this, 0);
        StateManager.setMenuSelectedItem(this, -1);

    }

    @Override
    protected void onResume() {
        super.onResume();

        long startTime = System.currentTimeMillis();

        // This is to slow down and make sure the splash screen has shown at least so long
        long delta = System.currentTimeMillis() - startTime;
        // delta is measured right after startTime, so it is close to 0 and diff is roughly the
        // full 300 ms TIMEOUT.
        long diff = TIMEOUT - delta;
        performTimeout(diff);
    }

    protected void performTimeout(final long timeout) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (semaphor) {
                        semaphor.wait(timeout);
                        // After the wait ends, only the first thread to see false posts the
                        // transition.
                        if (!isAwake) {
                            isAwake = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startOnboarding();
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    DDLog.e(LogUtils.getTag(SplashScreenActivity.class), e.getLocalizedMessage(), e);
                }
            }
        });
        thread.start();
    }

    protected void startOnboarding() {
        Intent intent = new Intent(this, OnboardingFlowActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from onboarding does not
        // return here.
        finish();
    }
}
