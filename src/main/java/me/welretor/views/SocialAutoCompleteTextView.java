package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Hashtag;
import me.welretor.model.User;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.MetadataTagsTokenizer;
import me.welretor.ui.SocialAddOnsTokenizer;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.StringUtils;

/**
 * The comment field of a check-in: typing "@name" suggests the event's attendees, typing "#tag" suggests the
 * server's hashtags; a picked suggestion is completed in the text. {@link #getMetadataTags()} gives the mentions
 * (with their user ids) and the hashtags of the text, with their places, for the comment sent to the server.
 */
public class SocialAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView implements MetadataTagsTokenizer.MetadataTagsCallback {

    /**
     * These strings become the MetadataTag type and also prefix the duplicate keys in
     * buildMetadataTags.
     */
    static final String TYPE_USER = "User";
    static final String TYPE_HASHTAG = "Hashtag";
    /**
     * A hashtag is '#' followed by ASCII letters, digits or underscores, so in "#a-b" only "#a" is
     * found.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#([A-Za-z0-9_]+)");

    /**
     * Picked or replied-to users. Entries are never removed, so buildMetadataTags checks that each
     * one still occurs in the text.
     */
    private final List<Suggestion> mMentions = new ArrayList<>();
    private final ArrayAdapter<Suggestion> mSuggestionAdapter;
    /**
     * One value serves both searches, so typing the same text after '#' right after it was
     * searched after '@' is skipped.
     */
    private String mLastSearch;

    public SocialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSuggestionAdapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<Suggestion>());
        setAdapter(mSuggestionAdapter);
        // Suggestions are requested from the first typed character.
        setThreshold(1);
        setTokenizer(new SocialTokenizer(this));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Suggestion suggestion = mSuggestionAdapter.getItem(position);
                // Only picked users are remembered; hashtags are found again in the text itself.
                if (suggestion != null && TYPE_USER.equals(suggestion.type)) {
                    mMentions.add(suggestion);
                }
            }
        });
    }

    /**
     * Starts a reply: the text already holds "@username"; the mention of that user is remembered.
     */
    public void addReplyUserMention(User user) {
        if (user != null) {
            // The name is used as the completion, so the tag is only found while the text holds
            // "@" followed by this exact name.
            mMentions.add(new Suggestion(TYPE_USER, user.getId(), user.getName(), user.getName()));
        }
    }

    /**
     * The mentions still present in the text and the text's hashtags, with their start index and length (the '@'
     * or '#' included).
     */
    public List<MetadataTag> getMetadataTags() {
        return buildMetadataTags(getText().toString());
    }

    List<MetadataTag> buildMetadataTags(String text) {
        List<MetadataTag> tags = new ArrayList<>();
        List<String> added = new ArrayList<>();
        for (Suggestion mention : mMentions) {
            // Only the first occurrence counts. A name that starts a longer one also matches, e.g.
            // "@Ann" inside "@Anna".
            int start = text.indexOf("@" + mention.completion);
            // Keyed by id, so a user picked twice gives one tag.
            String key = TYPE_USER + mention.id;
            if (start >= 0 && !added.contains(key)) {
                added.add(key);
                // The length includes the '@': "@Ann" gives 4.
                tags.add(new MetadataTag(TYPE_USER, mention.id, mention.completion, start, mention.completion.length() + 1));
            }
        }
        Matcher matcher = HASHTAG_PATTERN.matcher(text);
        while (matcher.find()) {
            // The id and the text leave out the '#', but start and length include it: "#dev" at
            // index 5 gives start 5, length 4.
            tags.add(new MetadataTag(TYPE_HASHTAG, matcher.group(1), matcher.group(1), matcher.start(), matcher.end() - matcher.start()));
        }
        return tags;
    }

    /**
     * "@..." typed: the attendees whose name matches.
     */
    @Override
    public void searchTag(String search) {
        // Blank input and a repeat of the last search are skipped, so finding the same token again
        // makes no new query.
        if (StringUtils.isBlank(search) || search.equals(mLastSearch)) {
            return;
        }
        mLastSearch = search;
        List<Suggestion> suggestions = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The text is trimmed for the query, but mLastSearch keeps it untrimmed. Rows are
            // sorted by full name in the locale's order.
            cursor = getContext().getContentResolver().query(UserTable.buildSearchUri(search.trim()), UtilCursor.IMentionQuery.PROJECTION,
                    null, null, UtilCursor.IMentionQuery.FULL_NAME_COLUMN + " COLLATE LOCALIZED");
            while (cursor != null && cursor.moveToNext()) {
                String fullName = cursor.getString(UtilCursor.IMentionQuery.FULL_NAME);
                suggestions.add(new Suggestion(TYPE_USER, cursor.getString(UtilCursor.IMentionQuery.USER_ID), fullName, fullName));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        showSuggestions(suggestions);
    }

    /**
     * "#..." typed: the server's hashtags that start so.
     */
    @Override
    public void searchHashtag(String search) {
        if (StringUtils.isBlank(search) || search.equals(mLastSearch)) {
            return;
        }
        mLastSearch = search;
        // Replies come back later. There is no check against newer searches, so whichever reply
        // arrives last is shown.
        ServerApi.getHashtags(search, new NetworkRequestCallBack<List<Hashtag>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Hashtag>> response) {
                List<Suggestion> suggestions = new ArrayList<>();
                if (response.getValue() != null) {
                    for (Hashtag hashtag : response.getValue()) {
                        // Leading spaces and '#' are stripped, and blank names are dropped; the
                        // completion is the bare name.
                        String name = hashtag.getName() == null ? null : StringUtils.stripStart(hashtag.getName().trim(), "#");
                        if (StringUtils.isNotBlank(name)) {
                            suggestions.add(new Suggestion(TYPE_HASHTAG, name, "#" + name, name));
                        }
                    }
                }
                showSuggestions(suggestions);
            }
        });
    }

    private void showSuggestions(List<Suggestion> suggestions) {
        mSuggestionAdapter.clear();
        mSuggestionAdapter.addAll(suggestions);
        mSuggestionAdapter.notifyDataSetChanged();
        // An empty result clears the list without opening it. The drop-down opens only while the
        // field has focus and is attached to a window.
        if (!suggestions.isEmpty() && hasFocus() && getWindowToken() != null) {
            showDropDown();
        }
    }

    /**
     * A suggestion of the drop-down: what is shown, and what replaces the typed token (after its '@' or '#').
     */
    static class Suggestion {
        final String type;
        final String id;
        final String completion;

        Suggestion(String type, String id, String display, String completion) {
            this.type = type;
            this.id = id;
            // A blank completion falls back to the display text.
            this.completion = StringUtils.isBlank(completion) ? display : completion;
        }

        @Override
        public String toString() {
            // Both the drop-down row and the inserted text come from this string.
            return completion;
        }
    }

    /**
     * Finds the token with the metadata-tags rules (and searches for it) and ends a completed token with a space.
     */
    private static class SocialTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        private final MetadataTagsTokenizer mFinder;
        private final SocialAddOnsTokenizer mTerminator;

        SocialTokenizer(final SocialAutoCompleteTextView view) {
            // Token bounds, and the searches they start, come from MetadataTagsTokenizer with this
            // view as its callback.
            mFinder = new MetadataTagsTokenizer(view);
            // Its search calls go to the same view methods; only its terminateToken is used here.
            mTerminator = new SocialAddOnsTokenizer(new SocialAddOnsTokenizer.SocialAddOnsCallback() {
                @Override
                public void searchTag(String tag) {
                    view.searchTag(tag);
                }

                @Override
                public void searchHashtag(String tag) {
                    view.searchHashtag(tag);
                }
            });
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            return mFinder.findTokenStart(text, cursor);
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return mFinder.findTokenEnd(text, cursor);
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return mTerminator.terminateToken(text);
        }
    }
}
