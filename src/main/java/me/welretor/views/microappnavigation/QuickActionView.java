/*
 * A dock of up to four quick-action buttons that mirror the first grid entries and slides in once
 * the observed list scrolls far enough. It is registered as a list's scroll listener, and onScroll
 * toggles it with show and hide animations whose listeners keep the isAnimating flag.
 * initializeQuickAction must be called first: it loads the event config, creates the icon loader
 * and binds each button to a click handler for its fixed position. Taps then route through
 * MicroappNavigationClickHandler.onClick.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.R;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

public class QuickActionView extends LinearLayout implements android.widget.AbsListView.OnScrollListener{
    
    /**
     * Whether the dock was last told to show; it flips when an animation is started, not when it
     * ends.
     */
    private boolean isVisible = false;
    /**
     * Set by the animation listeners for the whole run of either slide. While it is true, scroll
     * events are ignored, so a scroll back past the threshold during a slide takes effect only at
     * the next scroll event after it ends.
     */
    private boolean isAnimating = false;

    private Animation slideDownAnim;
    private Animation slideUpAnim;
    private ZipAssetLoader mZipAssetLoader;
    private MicroappNavigationClickHandler.MicroAppSelectedCallback mMicroAppSelectedCallback;
    /**
     * First visible item index at which the dock appears: 3 or more shows it, 0 to 2 hides it.
     */
    private static final int SHOW_QUICK_ACTION_OFFSET =3;
    private Context mContext;


    public QuickActionView (Context context) {
        this(context, null);

    }

    public QuickActionView (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext= context;
        inflate(getContext());
        // Starts hidden; onScroll makes it visible just before the slide-down starts.
        setVisibility(GONE);
        setBackgroundResource(R.color.v3_promoted_navigation_drawer_background_color);
        setDrawingCacheEnabled(true);
        setupAnimations();
    }
    
    public void initializeQuickAction(MicroappNavigationClickHandler.MicroAppSelectedCallback microAppSelectedCallback) {
        mMicroAppSelectedCallback = microAppSelectedCallback;
        Admin eventConfig = CloudConfigFileManager.getEventConfig(getContext());
        // The loader must exist before the buttons are bound, since setQuickActionButton uses it;
        // the context must be a FragmentActivity.
        mZipAssetLoader = new ZipAssetLoader((FragmentActivity) mContext);
        if (eventConfig != null && eventConfig.getConfiguration() != null) {
            
            eventConfig.getConfiguration().applyLeadsMicroAppCorrection(getContext());
            List<Grid> gridList = eventConfig.getConfiguration().getGrid();
            // subList gives a view of the first four entries; with fewer entries the remaining
            // buttons stay unbound.
            if(gridList.size()> MicroappsNavigationListView.NUMBER_OF_PROMOTED_MICROAPPS ){
                gridList=gridList.subList(0, MicroappsNavigationListView.NUMBER_OF_PROMOTED_MICROAPPS);
            }
            if(gridList.size()>0){
                // Each button gets its index as position, so a tap opens the same entry as that
                // index in the handler's grid list.
                setQuickActionButton(gridList.get(0),(ImageButton)findViewById(R.id.quick_action_1_button),0);
                if(gridList.size()>1){
                    setQuickActionButton(gridList.get(1),(ImageButton)findViewById(R.id.quick_action_2_button),1);
                    if(gridList.size()>2){
                        setQuickActionButton(gridList.get(2),(ImageButton)findViewById(R.id.quick_action_3_button),2);
                        if(gridList.size()>3){
                            setQuickActionButton(gridList.get(3),(ImageButton)findViewById(R.id.quick_action_4_button),3);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(isAnimating==false){
            if(firstVisibleItem>=SHOW_QUICK_ACTION_OFFSET&&isVisible==false){
                setVisibility(View.VISIBLE);
                showView();
                isVisible=true;
            }else if(firstVisibleItem<SHOW_QUICK_ACTION_OFFSET&&isVisible==true) {
                hideView();
                isVisible=false;
            }
        }
       
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    private void showView() {
        startAnimation(slideDownAnim);
    }
    
    private void hideView() {
        startAnimation(slideUpAnim);
    }
    
    private void setupAnimations() {
        slideDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.global_nav_dock_show);
        slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.global_nav_dock_hide);
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating=false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating=true;
               
            }
            
        });

        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {        
                // GONE is set only once the slide-up ends, so the hide animation stays visible
                // while it runs.
                setVisibility(View.GONE);
                isAnimating=false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating=true;
                
            }
            
        });
    }

    private void inflate(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.quick_action, this, true);
    }
    private void setQuickActionButton(Grid grid, ImageButton quickActionButton,int position) {
        mZipAssetLoader.loadImage(quickActionButton, grid.getIcon(), CloudConfigFileManager.ImageType.GRID);
        // Each button gets its own handler fixed to its position, and each handler's constructor
        // fetches the event config again.
        quickActionButton.setOnClickListener(new MicroappNavigationClickHandler(getContext(), position,mMicroAppSelectedCallback));
        quickActionButton.setBackgroundDrawable(UIUtils.getNavDrawerStateListPromotedDrawable(mContext));
    }
 
}
