/*
 * Adapts a list of polls to rows that each hold a PollCard. setData replaces the whole list with
 * one change notice, and getView binds a poll to its card and opens the poll screen on tap.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import me.welretor.R;
import me.welretor.model.Poll;
import me.welretor.ui.cards.PollCard;

/**
 * The polls of a poll list, each shown as a poll card; tapping a poll opens it.
 */
public class PollListAdapter extends ArrayAdapter<Poll> {

    private final int mLayoutResId;

    public PollListAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
        mLayoutResId = layoutResId;
    }

    public void setData(List<Poll> polls) {
        // Notices are held off so that clear and addAll don't each refresh the list;
        // notifyDataSetChanged at the end sends one notice and turns notices back on. A null list
        // leaves the adapter empty.
        setNotifyOnChange(false);
        clear();
        if (polls != null) {
            addAll(polls);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
        }

        final Poll poll = getItem(position);
        PollCard pollCard = (PollCard) view.findViewById(R.id.poll_card_item_card);
        pollCard.setTrackerViewSet("polls");
        pollCard.setPoll(poll);

        // The listener is set on every bind, so a recycled row opens the poll it shows now, not
        // the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(PollFragmentActivity.createIntent(getContext(), poll));
            }
        });
        return view;
    }
}
