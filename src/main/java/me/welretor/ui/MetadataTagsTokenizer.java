/*
 * Finds an @ mention or # hashtag being typed just before the cursor, passes the text typed after
 * the trigger to the callback, and returns where that token starts. Only findTokenStart does real
 * work: the token end is always the cursor, and completed text is returned unchanged.
 */
package me.welretor.ui;

import android.widget.MultiAutoCompleteTextView;

import org.apache.commons.lang3.CharUtils;

public class MetadataTagsTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    // If you go too many spaces without typing an @ we're going to assume
    // you aren't trying to tag anyone any more.
    private static final int MENTION_SPACE_CUTOFF = 7;

    private MetadataTagsCallback mMetadataTagsCallback;

    @SuppressWarnings("unused")
    private int mColor = 0;

    public static interface MetadataTagsCallback {
        public void searchTag(String search);

        public void searchHashtag(String search);
    }

    public MetadataTagsTokenizer(MetadataTagsCallback metadataTagsCallback) {
        mMetadataTagsCallback = metadataTagsCallback;
    }

    @SuppressWarnings("unused")
    public MetadataTagsTokenizer(MetadataTagsCallback metadataTagsCallback, int color) {
        this.mMetadataTagsCallback = metadataTagsCallback;
        this.mColor = color;
    }

    public CharSequence terminateToken(CharSequence text) {
        return text;
    }

    public int findTokenStart(CharSequence text, int cursor) {
        CharSequence textView = text.subSequence(0, cursor);
        int i = cursor;
        int spacesCount = 0;
        boolean mentionFound = false;
        boolean hashtagFound = false;
        boolean mentionValid = true;
        boolean hashtagValid = true;

        // Walks backward one character per pass and tests the character left of the new position
        // as the trigger. The character right before the cursor is only ever "current", so at
        // least one character must follow @ or #. A hashtag also dies at the first
        // non-alphanumeric character, spaces included.
        while (i > 1) {
            char previousCharacter = textView.charAt(i - 2);
            char currentCharacter = textView.charAt(i - 1);
            i--;

            if (!CharUtils.isAsciiAlphanumeric(currentCharacter))
                hashtagValid = false;
            if (currentCharacter == ' ') {
                spacesCount++;
                if (spacesCount >= MENTION_SPACE_CUTOFF)
                    mentionValid = false;
            }

            // Mentions win over hashtags, and i now points just past the trigger. Example: "hi
            // @bo" with cursor 6: the second pass sees @ at index 3, leaving i at 4, so searchTag
            // gets "bo" and 4 is returned.
            if (mentionValid && previousCharacter == '@') {
                mentionFound = true;
                break;
            } else if (hashtagValid && previousCharacter == '#') {
                hashtagFound = true;
                break;
            }
        }

        if (mentionFound || hashtagFound) {
            if (mentionFound) {
                mMetadataTagsCallback.searchTag(textView.toString().substring(i));
            } else if (hashtagFound) {
                mMetadataTagsCallback.searchHashtag(textView.toString().substring(i));
            }
            return i;
        } else {
            // With no trigger, no callback fires and the token is empty.
            return cursor;
        }
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        return cursor;
    }
}
