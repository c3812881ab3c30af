/*
 * Fills an about card through separate setters. Title and subtitle hide themselves when blank, and
 * the waitlist note follows the user's waitlist state in UserContextCacheImpl. The description
 * goes to an embedded web view; setWebViewData decides from the text's length whether it starts
 * clamped to a fixed height with a toggle. setExpanded is the one place that changes that height
 * and the toggle's label, and the toggle calls it with the opposite state.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Item;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The "about" card of a session or a person: title, subtitle, a waitlist note, and the HTML description, which
 * starts collapsed to a few lines' height when long and opens with "More" (and closes with "Less").
 */
public class CollapsableAboutWebCardView extends BaseCardView {

    private TextView mTitleView;
    private TextView mSubTitleView;
    private TextView mWaitlistView;
    private ItemDetailsWebView mWebView;
    private TextView mExpandButton;
    /**
     * Starts false, but setWebViewData sets it again for each description.
     */
    private boolean mExpanded = false;
    /**
     * Height in pixels of the web view while collapsed.
     */
    private int mCollapsedHeight;

    public CollapsableAboutWebCardView(Context context) {
        this(context, null);
    }

    public CollapsableAboutWebCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.collapsable_about_web_card, this);
        mTitleView = (TextView) findViewById(R.id.collapsable_about_card_title);
        mSubTitleView = (TextView) findViewById(R.id.collapsable_about_card_subtitle);
        mWaitlistView = (TextView) findViewById(R.id.collapsable_about_card_waitlist);
        mWebView = (ItemDetailsWebView) findViewById(R.id.collapsable_about_card_webview);
        mExpandButton = (TextView) findViewById(R.id.collapsable_about_card_expand_button);
        mCollapsedHeight = getResources().getDimensionPixelSize(R.dimen.collapsable_about_card_collapsed_height);
        mExpandButton.setTextColor(UIUtils.getPrimaryColor(context));
        mExpandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!mExpanded);
            }
        });
        mWebView.loadCardBackgroundColor();
        // The optional parts start hidden; the setters show them when they have content.
        mWaitlistView.setVisibility(GONE);
        mSubTitleView.setVisibility(GONE);
        mExpandButton.setVisibility(GONE);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(StringUtils.isBlank(title) ? GONE : VISIBLE);
    }

    public void setSubTitle(String subTitle) {
        mSubTitleView.setText(subTitle);
        mSubTitleView.setVisibility(StringUtils.isBlank(subTitle) ? GONE : VISIBLE);
    }

    public void setWebViewData(String html) {
        // A blank description hides the web view and the toggle together, leaving the expanded
        // state as it was.
        if (StringUtils.isBlank(html)) {
            mWebView.setVisibility(GONE);
            mExpandButton.setVisibility(GONE);
            return;
        }
        mWebView.setVisibility(VISIBLE);
        mWebView.loadDataWithoutDefaultPadding(html);
        // a description longer than a few lines starts collapsed
        boolean isLong = html.replaceAll("<[^>]*>", "").length() > getResources().getInteger(R.integer.collapsable_about_card_max_collapsed_chars);
        // The count above strips tags, so markup does not make a short text look long. Example:
        // with a limit of 300, 500 visible characters show "More" and clamp the view; 200 are
        // shown whole with no toggle.
        mExpandButton.setVisibility(isLong ? VISIBLE : GONE);
        // A short text is set expanded, so a card reused for it does not keep the clamped height
        // left by a long one.
        setExpanded(!isLong);
    }

    public void setWebviewClient(WebViewClient client) {
        mWebView.setWebViewClient(client);
    }

    public void setWaitlistStateForItem(Item item) {
        // A null item hides the note.
        boolean waitlisted = item != null && UserContextCacheImpl.getInstance().isWaitlisted(item.getId());
        mWaitlistView.setVisibility(waitlisted ? VISIBLE : GONE);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        ViewGroup.LayoutParams params = mWebView.getLayoutParams();
        // WRAP_CONTENT lets the web view grow to its full content; assigning the params again
        // below makes the view lay out anew.
        params.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : mCollapsedHeight;
        mWebView.setLayoutParams(params);
        // The label names the next action: "Less" while expanded, "More" while collapsed.
        mExpandButton.setText(expanded ? R.string.less : R.string.more);
    }
}
