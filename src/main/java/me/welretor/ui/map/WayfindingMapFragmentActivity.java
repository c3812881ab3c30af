/*
 * Hosts WayfindingMapFragment: createIntent packs the two booths, the booth list and a level id
 * into intent extras under the fragment's keys, and onCreate unpacks them and adds the fragment.
 * Missing booths or list end the activity with a message instead.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class WayfindingMapFragmentActivity extends BaseFragmentActivity {

  public static Intent createIntent(Context context, ExhibitorBooth fromExhibitorBooth, ExhibitorBooth toExhibitorBooth, Collection<ExhibitorBooth> booths, String levelIdToUse) {
    Intent intent = new Intent(context, WayfindingMapFragmentActivity.class);
    intent.putExtra(WayfindingMapFragment.FROM_BOOTH_KEY, fromExhibitorBooth);
    intent.putExtra(WayfindingMapFragment.TO_BOOTH_KEY, toExhibitorBooth);
    // The caller's collection is copied into an ArrayList so it can travel as a Serializable extra
    // and be cast back to ArrayList in onCreate.
    ArrayList<ExhibitorBooth> allBooths = new ArrayList<>();
    allBooths.addAll(booths);
    intent.putExtra(WayfindingMapFragment.ALL_BOOTHS_KEY, allBooths);
    intent.putExtra(WayfindingMapFragment.LEVEL_ID_KEY, levelIdToUse);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ExhibitorBooth fromBooth = (ExhibitorBooth) getIntent().getSerializableExtra(WayfindingMapFragment.FROM_BOOTH_KEY);
    ExhibitorBooth toBooth = (ExhibitorBooth) getIntent().getSerializableExtra(WayfindingMapFragment.TO_BOOTH_KEY);
    ArrayList<ExhibitorBooth> allBooths = (ArrayList<ExhibitorBooth>) getIntent().getSerializableExtra(WayfindingMapFragment.ALL_BOOTHS_KEY);
    String levelId = getIntent().getStringExtra(WayfindingMapFragment.LEVEL_ID_KEY);

    // Only the booths and list are required; levelId is passed on as read.
    if (fromBooth == null || toBooth == null || allBooths == null) {
      Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
      finish();
    } else if (savedInstanceState == null) {
      Fragment fragment = WayfindingMapFragment.createInstance(fromBooth, toBooth, allBooths, levelId);
      getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
    }

    getSupportActionBar().setTitle(null);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up button closes this screen rather than navigating to a parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

}
