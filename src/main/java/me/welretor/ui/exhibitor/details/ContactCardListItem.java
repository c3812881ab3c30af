/*
 * Inflates its row layout into itself once and finds the icon and title views. setData binds the
 * icon, text and click action, and can be called again to rebind the row.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * One row of the exhibitor contact card: an icon in the event's colour and a text; a tap runs the row's action.
 */
public class ContactCardListItem extends LinearLayout {

    private ImageView mIconView;
    private TextView mTitleView;

    public ContactCardListItem(Context context) {
        this(context, null);
    }

    public ContactCardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.contact_card_list_item, this);
        mIconView = (ImageView) findViewById(R.id.contact_card_list_item_icon);
        mTitleView = (TextView) findViewById(R.id.contact_card_list_item_title);
    }

    public void setData(@DrawableRes int icon, @Nullable String title, @Nullable View.OnClickListener onClickListener) {
        // The icon resource is tinted with the event's primary colour on every call.
        mIconView.setImageDrawable(UIUtils.colorImageDrawables(icon, getContext(), UIUtils.getPrimaryColor(getContext())));
        mTitleView.setText(title);
        setOnClickListener(onClickListener);
        // setOnClickListener makes the view clickable even for a null listener, so this resets
        // clickability to false when the row has no action and keeps it from giving touch
        // feedback.
        setClickable(onClickListener != null);
    }
}
