package me.welretor.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import me.welretor.R;

/**
 * Hosts {@link CropFragment}: shows the photo given by {@link #createIntent} to be cropped to a square, and
 * answers RESULT_OK with the cropped photo's URI in {@link CropFragment#CROPPED_URI_KEY}.
 */
public class CropActivity extends ActionBarActivity {

    /**
     * Builds the intent that starts this activity; the URI goes under CropFragment.IMAGE_URI_KEY,
     * the key onCreate reads it back from.
     */
    public static Intent createIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(CropFragment.IMAGE_URI_KEY, imageUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.crop_photo);

        // Only on first creation: after a recreation the fragment manager restores the fragment it
        // had, and adding another would stack a second one.
        if (savedInstanceState == null) {
            Uri imageUri = getIntent().getParcelableExtra(CropFragment.IMAGE_URI_KEY);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crop_fragment_container, CropFragment.createFragment(imageUri))
                    .commit();
        }
    }
}
