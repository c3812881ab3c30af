/*
 * Marks the text after an '@' or '#' as the token to complete in a MultiAutoCompleteTextView.
 * While finding a token's start it also tells the callback what follows the marker: a tag after
 * '@', a hashtag after '#'. Tokens end at the cursor, and a completed token gets a trailing space.
 */
package me.welretor.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SocialAddOnsTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    private SocialAddOnsCallback mSocialCallback;
    
    public SocialAddOnsTokenizer(SocialAddOnsCallback cb) {
    	
    	mSocialCallback = cb;
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        
        boolean foundTag = false;
        boolean foundHash = false;

        // Scans back from the cursor and stops at the nearest '@' or '#' that has at least one
        // character after it; i then points just past the marker. For "hi @bo" with cursor 6 the
        // scan stops at i = 4.
        while (i > 0) {

            if (text.charAt(i - 1) == '@' && text.length() > i)
            {	
            	foundTag = true;
            	
                break;
            }
            else if (text.charAt(i - 1) == '#' && text.length() > i)
            {
            	foundHash = true;
            	
            	break;
            }

            i--;
        }
        
        // No '@' or '#' before the cursor: there is no token to complete.
        if (i < 1 || (text.charAt(i - 1) != '@' && text.charAt(i - 1) != '#'))
        {
            i = cursor;
        } 
        else 
        {
        	// A found marker starts a server search for the text after it; for "hi @bo" searchTag
        	// receives "bo".
        	searchTagAndHashtag(foundTag, foundHash, text, i, cursor);
        }

        return i;
    }
    
    private void searchTagAndHashtag(boolean foundTag, boolean foundHash, CharSequence text, int start, int cursor) {
    
    	if (foundTag)
    	{
    		searchTagOnServer(text, start, cursor);
    	}
    	else if (foundHash)
    	{
    		searchHashTagOnserver(text, start, cursor);
    	}
    }
    
    private void searchHashTagOnserver(CharSequence text, int start, int cursor) {
    	
    	// substring(start) runs to the end of the whole text, not just to the cursor.
    	String hashTag = text.toString().substring(start);
    	
		mSocialCallback.searchHashtag(hashTag);
    }
    
    private void searchTagOnServer(CharSequence text, int start, int cursor) {
    	
    	String tag = text.toString().substring(start);
    	
		mSocialCallback.searchTag(tag);
    }

    public int findTokenEnd(CharSequence text, int cursor) {
    	return cursor;
    }

    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ')
        {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        }
        else
        {
            // Spanned input is copied into a SpannableString with the added space, so its spans
            // are kept.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else
            {
                return text + " ";
            }
        }
    }
    
    public interface SocialAddOnsCallback {
    	
    	void searchTag(String tag);
    	void searchHashtag(String tag);
    }
}
