/*
 * Builds a card of tappable link rows, either connection rows with an optional icon or person rows
 * with a circular avatar, and each row starts a given Intent. Rows go into the main container
 * until it holds the cutoff number of rows. Later rows go into a second container that the
 * collapse button shows and hides, and the button appears with the first overflow row. The styling
 * flags and collapse settings are read when a row is added, so they only affect rows added after
 * they are set.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.ui.CollapseButton;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class CollapsableLinksCardView extends BaseCardView {

    private TextView mTitle;
    private LinearLayout mLinksContainer;
    private LinearLayout mCollapsableLinksContainer;
    private CollapseButton mCollapseButton;
    private Context mContext;

    /**
     * By default link text is colored and not bold, and the card collapses after 3 rows.
     */
    private boolean mColorLinkText = true;
    private boolean mBoldLinkText = false;
    private boolean mCollapsable = true;
    private int mCollapseCutoff = 3;

    public CollapsableLinksCardView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public CollapsableLinksCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public void setTitle(String title) {
        if (StringUtils.isNotBlank(title)) {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        } else {
            mTitle.setVisibility(GONE);
        }
    }

    public void setColorLinkText(boolean shouldColor) {
        mColorLinkText = shouldColor;
    }

    public void setBoldLinkText(boolean shouldBold) {
        mBoldLinkText = shouldBold;
    }

    public void setCollapsable(boolean collapsable) {
        mCollapsable = collapsable;
    }

    /**
     * The cutoff counts rows, not child views; each row also adds a divider.
     */
    public void setCollapseCutoff(int cutoff) {
        mCollapseCutoff = cutoff;
    }
    
    public void addConnectionItem(String name, final Intent action, final Drawable icon) {
        addConnectionView(name, action, icon);
    }

    public void addConnectionItem(int nameResId, final Intent action, final Drawable icon) {
        addConnectionView(mContext.getResources().getString(nameResId), action, icon);
    }

    /**
     * Person rows start their intent directly, without the canIntentBeHandled check that
     * connection rows make.
     */
    public void addPersonView(String name, final Intent action, String imageUrl) {
        View view = inflate(mContext, R.layout.links_card_person_item, null);
        setupNameView(view, name);

        CircularPersonView personView = (CircularPersonView) view.findViewById(R.id.links_card_item_person_view);
        personView.setGenericData(imageUrl, name);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(action);
            }
        });

        addViewToCard(view);
    }

    private void setup() {
        // The layout has to be added before the findViewById calls below, which look up its
        // children. The card's own padding is cleared.
        addView(inflate(mContext, R.layout.links_card, null));

        this.setPadding(0,0,0,0);

        mTitle = (TextView) findViewById(R.id.links_card_title);
        mLinksContainer = (LinearLayout) findViewById(R.id.links_card_list_container);
        mCollapsableLinksContainer = (LinearLayout) findViewById(R.id.links_card_collapsable_list_container);
        mCollapseButton = (CollapseButton) findViewById(R.id.links_card_collapse_button);

        // The button only toggles the overflow container; rows in the main container always stay
        // visible.
        mCollapseButton.setOnCollapseListener(new CollapseButton.OnCollapseListener() {
            @Override
            public void onCollapse() {
                mCollapsableLinksContainer.setVisibility(View.GONE);
            }

            @Override
            public void onExpand() {
                mCollapsableLinksContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addConnectionView(String name, final Intent action, Drawable icon) {
        View view = inflate(mContext, R.layout.links_card_item, null);
        setupNameView(view, name);

        final ImageView imageView = (ImageView) view.findViewById(R.id.links_card_item_image);
    
        if (icon == null) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(icon);
        }
    
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity can handle the intent, a toast is shown instead, because starting
                // it would throw ActivityNotFoundException.
                if (Utils.canIntentBeHandled(mContext, action)) {
                mContext.startActivity(action);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.action_cannot_be_handled), Toast.LENGTH_SHORT).show();
                }
            }
        });
    
        addViewToCard(view);
    }

    private void addViewToCard(View view) {
        // Each row adds a divider and a view, so the child count is twice the row count. With a
        // cutoff of 3, rows one to three see 0, 2 and 4 children and go to the main container, and
        // the fourth sees 6 and overflows. After that the main container stops growing, so every
        // later row overflows too. When collapsing is off, every row goes to the main container.
        if (mCollapsable && mLinksContainer.getChildCount() >= mCollapseCutoff * 2) {
            mCollapseButton.setVisibility(VISIBLE);
            LayoutInflater.from(mContext).inflate(R.layout.card_divider, mCollapsableLinksContainer);
            mCollapsableLinksContainer.addView(view);
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.card_divider, mLinksContainer);
            mLinksContainer.addView(view);
        }
    }

    private void setupNameView(View view, String name) {
        TextView nameView = (TextView) view.findViewById(R.id.links_card_item_text);
        // The primary color is looked up for every row but only applied when mColorLinkText is
        // set.
        final int primaryColor = UIUtils.getPrimaryColor(mContext);

        nameView.setText(name);

        if (mColorLinkText) {
            nameView.setTextColor(primaryColor);
        }

        if (mBoldLinkText) {
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
