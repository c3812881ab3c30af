package me.welretor.ui.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base card with a header and rows that subclasses build from mData. The card is hidden while the
 * data is null or empty.
 */
public abstract class ListCardView<T> extends BaseCardView {

    /**
     * A sentinel meaning every item gets a row.
     */
    private static final int NO_MAXIMUM_ROWS_SET = -1;

    @InjectView(R.id.list_card_title)
    TextView mTitle;

    @InjectView(R.id.list_card_subtitle)
    TextView mSubtitle;

    @InjectView(R.id.list_card_view_all)
    TextView mViewAll;

    @InjectView(R.id.list_card_list_container)
    LinearLayout mListContainer;

    @InjectView(R.id.list_card_header)
    RelativeLayout mListCardHeader;

    protected View mRootView;
    protected Context mContext;

    /** The number of rows added to the card's list... mostly used for analytics */
    protected int mNumRows;
    /** the max list items to show on the card. If NO_MAXIMUM_ROWS_SET, all the list items are shown */
    protected int mMaxListItems = NO_MAXIMUM_ROWS_SET;

    /** The data that will be used to create the rows in the card */
    protected List<T> mData;
    /** The title at the top of the card */
    private  String mTitleMessage;
    /** The subtitle below the title of the card */
    protected String mSubtitleMessage;
    /** In order to track where the card is displayed */
    private String mViewTrackerConstant;

    /** Optional on click listener for the 'view all' button */
    private OnClickListener mViewAllIntentOnClickListener;

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ListCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init inflates and injects the views before anything reads the injected fields.
        init(context, attrs);
    }

    /**
     * Constructor
     * @param context
     */
    public ListCardView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public ListCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setViewAllOnClickListener(OnClickListener onClickListener) {
        mViewAllIntentOnClickListener = onClickListener;
        // Redraws at once. Before data is set, updateViews hides the card and returns early, so
        // the listener is only applied by the next setData.
        updateViews();
    }

    public List<T> getData() {
        return mData;
    }

    public int getMaxListItems() {
        return mMaxListItems;
    }

    public String getViewTrackerConstant() {
        return mViewTrackerConstant;
    }

    /**
     * Set the data for the card and track an impression if there is any
     * @param data The data used to create the rows
     * @param viewTrackerConstant Where the card is displayed, for tracking
     */
    protected void setData(List<T> data, String viewTrackerConstant) {
        // Keeps the caller's list itself, and it must not be null. updateViews runs before
        // tracking so that mNumRows matches this data when trackCardImpression reads it.
        mData = data;

        mViewTrackerConstant = viewTrackerConstant;
        updateViews();

        if (!mData.isEmpty()) {
            trackCardImpression();
        }
    }

    /**
     * Initialize the card view
     * @param context The context to get any needed resources
     * @param attributeSet The set of XML attributes
     */
    private void init(Context context, AttributeSet attributeSet) {
        mContext = context;

        mRootView = inflate(mContext, R.layout.list_card_view, this);
        // Injection must follow inflation, since the @InjectView ids live in the inflated layout.
        ButterKnife.inject(this);

        if (attributeSet != null) {
            initAttributes(context, attributeSet);
        }

        // With no data yet, this only hides the card.
        updateViews();
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attr = getTypedArray(context, attributeSet, R.styleable.ListCardView);

        if (attr != null) {
            try {
                // Indices 0 to 2 follow the attribute order in R.styleable.ListCardView. A missing
                // max means no maximum. The array is recycled even if a read throws.
                mTitleMessage = attr.getString(0);
                mSubtitleMessage = attr.getString(1);
                mMaxListItems = attr.getInt(2, NO_MAXIMUM_ROWS_SET);
            } finally {
                attr.recycle();
            }
        }
    }

    private TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    /**
     * Update the views. Will fill the text if any passed in
     */
    protected void updateViews() {
        if (mData == null || mData.size() == 0) {
            mRootView.setVisibility(GONE);
            return;
        }

        mRootView.setVisibility(VISIBLE);

        if (StringUtils.isNotBlank(mTitleMessage)) {
            mTitle.setText(mTitleMessage);
        } else {
            mListCardHeader.setVisibility(GONE);
        }   

        if (StringUtils.isNotBlank(mSubtitleMessage)) {
            mSubtitle.setVisibility(VISIBLE);
            mSubtitle.setText(mSubtitleMessage);
        } else {
            mSubtitle.setVisibility(GONE);
        }

        if (mViewAllIntentOnClickListener != null) {
            mViewAll.setVisibility(VISIBLE);
            mViewAll.setTextColor(UIUtils.getPrimaryColor(mContext));
            mViewAll.setOnClickListener(mViewAllIntentOnClickListener);
        } else {
            mViewAll.setVisibility(GONE);
        }

        updateList();
    }

    /**
     * Rebuild the rows of the list from the data, up to the max list items
     */
    private void updateList() {
        // Rows are cleared first so repeated updates do not stack duplicate rows.
        mListContainer.removeAllViews();

        if (mData != null) {
            mNumRows = mData.size();

            // 10 items with a max of 3 give 3 rows; with no maximum all 10 are built. A max of 0
            // builds none.
            if (mMaxListItems != NO_MAXIMUM_ROWS_SET) {
                mNumRows = Math.min(mData.size(), mMaxListItems);
            }

            for (int i = 0; i < mNumRows; i++) {
                T datum = mData.get(i);
                View newRow = createRowView(datum, i);
                addViewToCard(newRow);
            }
        }
    }

    private void addViewToCard(View view) {
        // A divider goes before every row, including the first.
        LayoutInflater.from(mContext).inflate(R.layout.card_divider_no_margin, mListContainer);
        mListContainer.addView(view);
    }

    /**
     * Overridden in subclasses to create row view
     * @param obj The object used to create the row
     * @param i The position of the row in the list
     * @return The view for the row to add to the list card
     */
    public abstract View createRowView(T obj, int i);

    /**
     * Tracks impression for the card
     */
    public abstract void trackCardImpression();
}
