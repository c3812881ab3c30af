/*
 * A ListView that shows the event's grid entries as the side navigation menu and keeps the
 * selected entry in bold. initializeSideNavigation must run first: it loads the event config,
 * installs the adapter and a click handler, and creates the image loader the adapter uses for
 * icons. The selected position lives in StateManager rather than in this view, so the click
 * handler, the adapter and clearSelection all read or write that shared value. The string
 * constants are the keys of the map that MicroappNavigationClickHandler builds.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.StringUtils;

public class MicroappsNavigationListView extends ListView {
  public static final String ACTIVITY_CLASS = "activityName";
  public static final String ARGS = "ARGS";
  public static final String ARGS_2 = "ARGS2";
  public static final String LOGIN_REQUIRED = "loginRequired";
  public static final String TITLE = "TITLE";
  public static final String FRAGMENT = "fragment";
  public static final String IS_LIST_NAVIGATION = "isListNavigation";
  public static final String FRAGMENT_CONFIG = "fragmentListConfig";
  public static final String ERROR_ICON = "icon";
  public static final String GRID = "grid";
  private Context mContext;
  private View mLastSelectedView = null;
  private Admin mEventConfig;
  /**
   * Created during initialization and used by every row bind to load icons.
   */
  private ZipAssetLoader zipAssetLoader;

  /**
   * Rows before this index get the promoted background, and QuickActionView uses it to cap its
   * buttons at four.
   */
  public static final int NUMBER_OF_PROMOTED_MICROAPPS = 4;

  public MicroappsNavigationListView(Context context) {
    this(context, null);
  }

  public MicroappsNavigationListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MicroappsNavigationListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mContext = context;
    setDrawingCacheEnabled(true);
  }

  /**
   * Returns true only when an event config with a non-empty id was found; otherwise no adapter or
   * listener is set. The context must be a FragmentActivity, since it is cast for the image
   * loader.
   */
  public boolean initializeSideNavigation(final MicroappNavigationClickHandler.MicroAppSelectedCallback callback) {
    boolean isInitialized = false;
    if (mContext != null) {
      setChoiceMode(CHOICE_MODE_SINGLE);
      mEventConfig = CloudConfigFileManager.getEventConfig(mContext);
      List<Grid> gridList = getGridList();
      isInitialized = (mEventConfig != null && !StringUtils.isEmpty(mEventConfig.getId()));
      if (isInitialized) {
        setAdapter(new MicroAppListAdapter(mContext, R.layout.microapps_list_items, gridList));
        // The wrapper unbolds the previously saved row and bolds the clicked one before passing
        // the map on. It runs before the handler saves the new position, so the saved value still
        // names the old row here.
        this.setOnItemClickListener(new MicroappNavigationClickHandler(getContext(), new MicroappNavigationClickHandler.MicroAppSelectedCallback() {
          @Override
          public void onItemSelected(Map<String, Object> config, View view) {
            resetPreviousViewBackground();
            setSelectedMicroapp(view, true);
            callback.onItemSelected(config, view);
          }
        }));
        zipAssetLoader = new ZipAssetLoader((FragmentActivity) mContext);
      }
    }
    return isInitialized;
  }

  /**
   * Resets the saved position to 0, so on the next bind the first row is drawn bold.
   */
  public void clearSelection() {
    resetPreviousViewBackground();
    mLastSelectedView = null;
    StateManager.setMenuSelectedItem(mContext, 0);
  }

  /**
   * Copies the configured list, so removing the leads entry for non-exhibitors leaves the config's
   * own list unchanged.
   */
  private List<Grid> getGridList() {
    if (mEventConfig == null) {
      return new ArrayList<Grid>();
    }
    List<Grid> gridList = new ArrayList<Grid>(mEventConfig.getConfiguration().getGrid());
    if (!StateManager.isCurrentUserAnExhibitor(mContext) && mEventConfig != null) {
      Grid leadMicroAppGrid = Grid.getLeadsMicroAppGridObject(gridList);
      if (leadMicroAppGrid != null) {
        gridList.remove(leadMicroAppGrid);
      }
    }
    return gridList;
  }

  private void resetPreviousViewBackground() {
    int lastSelectedPosition = StateManager.getMenuSelectedItem(mContext);
    // Converts the saved adapter position to a child index: saved 5 with first visible 3 gives
    // child 2. If that row is off screen, getChildAt returns null and nothing changes.
    mLastSelectedView = getChildAt(lastSelectedPosition - getFirstVisiblePosition());
    if (mLastSelectedView != null)
      setSelectedMicroapp(mLastSelectedView, false);
  }

  /**
   * Selection is shown only by bold versus normal text in the name view; the background is left
   * alone.
   */
  private void setSelectedMicroapp(View view, boolean isSelected) {
    if (view != null) {
      TextView microappNameTextView = (TextView) view.findViewById(R.id.microapp_name_textView);
      if (microappNameTextView != null) {
        if (isSelected) {
          microappNameTextView.setTypeface(null, Typeface.BOLD);
        } else {
          microappNameTextView.setTypeface(null, Typeface.NORMAL);
        }
      }
    }
  }

  public class MicroAppListAdapter extends ArrayAdapter<Grid> {
    List<Grid> aGridList;
    Context mContext;

    public MicroAppListAdapter(Context context, int textViewResourceId, List<Grid> objects) {
      super(context, textViewResourceId, objects);
      aGridList = objects;
      mContext = context;
    }

    @Override
    public int getCount() {
      return aGridList.size();
    }

    /**
     * Rows are recycled, so both the background and the bold state are set on every bind to
     * overwrite what the previous row left.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Grid grid = aGridList.get(position);
      View view = convertView;
      if (view == null) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.microapps_list_items, null);
      }

      ImageView microappImageView = (ImageView) view.findViewById(R.id.microapp_imageView);

      TextView microappNameTextView = (TextView) view.findViewById(R.id.microapp_name_textView);
      String localizedString = Utils.getLocalizeString(mContext, grid.getTitle());
      microappNameTextView.setText(localizedString);
      Drawable gridDrawable = null;
      boolean isExtendedIcon = false;

      if (isExtendedIcon) {
        microappImageView.setImageDrawable(gridDrawable);
      } else {
        zipAssetLoader.loadImage(microappImageView, grid.getIcon(),
                CloudConfigFileManager.ImageType.GRID);
      }

      // Positions 0 to 3 get the promoted background, the rest the normal one.
      if (position < NUMBER_OF_PROMOTED_MICROAPPS) {
        view.setBackgroundDrawable(UIUtils.getNavDrawerStateListPromotedDrawable(mContext));
      } else {
        view.setBackgroundDrawable(UIUtils.getNavDrawerStateListDrawable(mContext));
      }

      setSelectedMicroapp(view, position == StateManager.getMenuSelectedItem(mContext));
      return view;
    }
  }
}
