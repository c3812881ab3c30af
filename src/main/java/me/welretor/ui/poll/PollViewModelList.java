/*
 * Holds a load status and the polls read from a cursor over the poll columns in
 * PollQuery.PROJECTION. Each row becomes a Poll whose options are parsed from a JSON column and
 * sorted by display order. Its response count and response options come from further columns.
 * Status is LOADED, ERROR or NOT_FOUND, and the constructors set polls only for a cursor that has
 * rows.
 */
package me.welretor.ui.poll;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.welretor.image.Utils;
import me.welretor.model.Poll;
import me.welretor.model.PollOption;
import me.welretor.model.PollResponses;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class PollViewModelList {
   /**
    * One static parser is shared by every instance, for both JSON columns.
    */
   private static final Gson sGson = Utils.createV2GsonParser();
   public static final int LOADED    = 1;
   public static final int ERROR     = 2;
   public static final int NOT_FOUND = 3;

   private int status;
   private List<Poll> polls;

   /**
    * Used for ERROR and NOT_FOUND results, so polls stays null.
    */
   PollViewModelList(int status) {
      this.status = status;
   }
   
   PollViewModelList(Cursor rowCursor) {
      // A null cursor, a cursor with no rows, or a failed move to the first row all give
      // NOT_FOUND. The cursor is not closed here; the caller owns it.
      if (rowCursor == null || (rowCursor.getCount() == 0 || !rowCursor.moveToFirst()) ) {
         status = NOT_FOUND;
      }
      else {
         status = LOADED;

         this.polls = new ArrayList<Poll>();
         // A do-while is used because moveToFirst has already placed the cursor on the first row.
         do {
            Poll poll = new Poll();
            poll.setId(rowCursor.getString(PollQuery.POLL_ID));
            poll.setItemId(rowCursor.getString(PollQuery.ITEM_ID));
            poll.setName(rowCursor.getString(PollQuery.POLL_NAME));
            poll.setPoints(rowCursor.getInt(PollQuery.POINTS));
            // Dates are stored as long millisecond values.
            poll.setStartDate(new Date(rowCursor.getLong(PollQuery.START_DATE)));
            poll.setEndDate(new Date(rowCursor.getLong(PollQuery.END_DATE)));
            
            String options = rowCursor.getString(PollQuery.OPTIONS);
            // When the options column is blank, the poll gets no options list.
            if (StringUtils.isNotBlank(options)) {
               // The TypeToken keeps the generic List element type, which Gson needs to build
               // PollOption objects.
               Type pollOptionType = new TypeToken<List<PollOption>>(){}.getType();
               List<PollOption> pollOptions = sGson.fromJson(options, pollOptionType);
               Collections.sort(pollOptions, new Comparator<PollOption>() {
                  @Override
                  public int compare(PollOption lhs, PollOption rhs) {
                     // Sorts in ascending display order, so orders 3, 1, 2 become 1, 2, 3.
                     return lhs.getDisplayOrder()-rhs.getDisplayOrder();
                  }
               });
               poll.setOptions(pollOptions);
            }
            
            // Every poll gets a PollResponses with a count, even when the response options column
            // is blank.
            PollResponses pollResponses = new PollResponses();
            pollResponses.setCount(rowCursor.getInt(PollQuery.POLL_RESPONSE_COUNT));
            
            String responseOptions = rowCursor.getString(PollQuery.RESPONSE_OPTIONS);
            DDLog.d("DD", "Response Options "+responseOptions);
            String userResponse = rowCursor.getString(PollQuery.USER_RESPONSE);
            if (StringUtils.isNotBlank(responseOptions)) {
               Type optionOptionsType = new TypeToken<List<PollResponses.PollResponseOption>>(){}.getType();
               List<PollResponses.PollResponseOption> pollResponseOptions = sGson.fromJson(responseOptions, optionOptionsType);
               pollResponses.setOptions(pollResponseOptions);
            }
            poll.setResponses(pollResponses);
            
            this.polls.add(poll);               
         } while (rowCursor.moveToNext());
      }
   }

   public int getStatus() {
      return status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   /**
    * @return the polls
    */
   public List<Poll> getPolls() {
      return polls;
   }

   /**
    * @param polls the polls to set
    */
   public void setPolls(List<Poll> polls) {
      this.polls = polls;
   }

   /**
    * Each index constant is the position of its column in PROJECTION, for example POINTS = 8 is
    * "poll.poll_points". Reordering either one without the other reads the wrong columns.
    */
   public interface PollQuery {
      String[] PROJECTION = {
            "poll._id",
            "poll.poll_id",
            "poll.item_id",
            "poll.poll_name",
            "poll.poll_start_date",
            "poll.poll_end_date",
            "poll.poll_options",
            "poll.poll_response_options",
            "poll.poll_points",
            "poll.poll_user_response",
            "poll.poll_response_count"
      };

      int _ID         = 0;
      int POLL_ID     = 1;
      int ITEM_ID     = 2;
      int POLL_NAME   = 3;
      int START_DATE  = 4;
      int END_DATE    = 5;
      int OPTIONS     = 6;
      int RESPONSE_OPTIONS = 7;
      int POINTS      = 8;
      int USER_RESPONSE = 9;
      int POLL_RESPONSE_COUNT = 10;
   }
}
