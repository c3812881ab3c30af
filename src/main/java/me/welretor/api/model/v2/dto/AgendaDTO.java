/*
 * Carries the result of loading one agenda entry: the item, its linked speakers and exhibitors,
 * files, surveys, a poll flag and a query status code. The two-argument constructor sets the
 * status together with the entry's Uri. The object is Java-serializable, and because the Uri is
 * transient, custom writeObject and readObject carry it as a string.
 */
package me.welretor.api.model.v2.dto;

import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.Survey;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;

public class AgendaDTO implements Serializable
{
    /**
     * Status codes for queryStatus. No constant equals 0, which is the value when the status is
     * never set.
     */
    public static final int LOADED = 1;
    public static final int ERROR = 2;
    public static final int NOT_FOUND = 3;

    public AgendaDTO () { }

    public AgendaDTO (int queryStatus, Uri uri) {
        this.queryStatus = queryStatus;
        mAgendaItemUri = uri;
    }

    private Item item;
    private List<ItemLink> speakers;
    private List<ItemLink> exhibitors;
    private int queryStatus;
    /**
     * Transient because android.net.Uri is not Serializable; it travels as a string through
     * writeObject and readObject instead.
     */
    private transient Uri mAgendaItemUri;
    private List<ItemFile> itemFiles;
    private List<Survey> surveys;
    private boolean hasPolls = false;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public List<ItemLink> getSpeakers() {
        return speakers;
    }

    public void setSpeakers(List<ItemLink> speakers) {
        this.speakers = speakers;
    }

    public List<ItemLink> getExhibitors() {
        return exhibitors;
    }

    public void setExhibitors(List<ItemLink> exhibitors) {
        this.exhibitors = exhibitors;
    }

    public int getQueryStatus() {
        return queryStatus;
    }

    public void setQueryStatus(int queryStatus) {
        this.queryStatus = queryStatus;
    }

    public Uri getAgendaItemUri() {
        return mAgendaItemUri;
    }

    public void setAgendaItemUri(Uri agendaItemUri) {
        mAgendaItemUri = agendaItemUri;
    }

    public List<ItemFile> getItemFiles() {
        return itemFiles;
    }

    public void setItemFiles(List<ItemFile> itemFiles) {
        this.itemFiles = itemFiles;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }

    public void setSurveys(List<Survey> surveys) {
        this.surveys = surveys;
    }

    public boolean hasPolls()
    {
        return hasPolls;
    }

    public void setHasPolls(boolean hasPolls)
    {
        this.hasPolls = hasPolls;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields. A null Uri is written as null, so its absence survives
        // the round trip.
        out.writeObject(mAgendaItemUri == null ? null : mAgendaItemUri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Must mirror writeObject's order: default fields first, then the Uri string, parsed back
        // only when it is non-null.
        String uri = (String) in.readObject();
        mAgendaItemUri = uri == null ? null : Uri.parse(uri);
    }

    public static class ItemLink implements HorizontalPersonListView.Person, Serializable {
        /**
         * Reads columns 1 to 4 of the cursor's current row as id, name, image URL and relationship
         * type. Column 0 is skipped, so the query must place these four columns right after it, in
         * this order.
         */
        public ItemLink(Cursor cursor) {
            id = cursor.getString(1);
            name = cursor.getString(2);
            imageUrl = cursor.getString(3);
            itemRelationshipType = cursor.getString(4);
        }

        public String id;
        public String name;
        public String imageUrl;
        public String itemRelationshipType;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public PersonType getPersonType() {
            // Every link reports SPEAKER, whatever its itemRelationshipType holds.
            return PersonType.SPEAKER;
        }
    }
}
