/*
 * Lists Badge items in rows from the badge_single layout, each with name, description and a
 * Picasso-loaded image. Acquired badges use the normal image URL and others the disabled one. A
 * row is inflated once, tagged with a ViewCache holding the row view, and bound again on later
 * calls.
 */
package me.welretor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.Badge;

import org.apache.commons.lang3.StringUtils;

public class BadgesAdapter extends BaseAdapter {
    private List<Badge> listStickers;
    private Context context;
    private int mDensityBucket;

    public BadgesAdapter(Context context, List<Badge> listStickers) {
        this.context = context;
        this.listStickers = listStickers;
        this.mDensityBucket = Utils.getDensityBucket(context);
    }

    @Override
    public int getCount() {
        return listStickers.size();
    }

    @Override
    public Object getItem(int position) {
        return listStickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a recycled row only comes back for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // At least 1, since an adapter must report one or more view types even when the list is
        // empty.
        return Math.max(getCount(), 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Badge mSticker = (Badge) getItem(position);
        String mStickerId = mSticker.getId();
        ViewCache vCache;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.badge_single, parent, false);
            // The sticker id is recorded only when the row is inflated; rebinding leaves it
            // unchanged.
            vCache = new ViewCache(convertView, mStickerId);
            convertView.setTag(vCache);
        } else {
            vCache = (ViewCache) convertView.getTag();
        }

        ImageView mImage = (ImageView) vCache.getView().findViewById(R.id.badge_image);
        TextView mBadgeName = (TextView) vCache.getView().findViewById(R.id.badge_name);
        TextView mBadgeDescription = (TextView) vCache.getView().findViewById(R.id.badge_description);
        mBadgeName.setText(mSticker.getName());
        mBadgeDescription.setText(mSticker.getDescription());

        String url;
        if (mSticker.isAcquired) {
            url = mSticker.getImageUrl();
        } else {
            url = mSticker.getDisabledImageUrl();
        }
        // With an empty URL no load starts and the ImageView keeps whatever it already shows.
        if (!StringUtils.isEmpty(url)) {
            Picasso.with(context).load(url).fit().into(mImage);
        }

        return convertView;
    }

    /**
     * Row holder kept as the view tag; child views are still found by id on each bind.
     */
    public class ViewCache {
        private View view;

        private String stickerId;

        public ViewCache(View view, String stickerId) {

            this.stickerId = stickerId;
            this.view = view;
        }

        public View getView() {
            return view;
        }

        public String getStickerId() {
            return stickerId;
        }

        public void setStickerId(String stickerId) {
            this.stickerId = stickerId;
        }
    }

}
