/*
 * Runs on the IntentService worker thread and ignores any intent whose action is not ACTION_SYNC.
 * It reads every lead row from the leads content provider, newest first, and writes them to a
 * timestamped UTF-8 CSV file under the cache directory. It then shares the file through a
 * FileProvider URI in a send chooser. With no leads, no file is written and no chooser appears. An
 * IOException is logged, and the user is not told.
 */
package me.welretor.util.offline;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Exports the leads of the lead list (the same rows LeadListFragment shows) to a CSV file and hands the file to
 * the user's mail app, addressed to the user, through a share chooser. Started with {@link Intent#ACTION_SYNC}.
 */
public class LeadExportService extends IntentService {

    private static final String TAG = "LeadExportService";

    /**
     * Authority of the FileProvider that shares the exported file (declared in the manifest).
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".leadexport";

    /**
     * Subdirectory of getCacheDir() that holds the exported files. The FileProvider paths have to
     * cover this directory for getUriForFile to succeed.
     */
    static final String EXPORT_DIRECTORY = "lead_export";

    /**
     * Column order has to match the array built by toRow, one entry per column.
     */
    static final String[] CSV_HEADER = {"First name", "Last name", "Title", "Company", "Email", "Identifier", "Notes",
            "Qualification", "Scanned data", "Scanned at"};

    public LeadExportService() {
        super(LeadExportService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SYNC.equals(intent.getAction())) {
            return;
        }
        List<Lead> leads = readLeads();
        if (leads.isEmpty()) {
            DDLog.i(TAG, "no leads to export");
            return;
        }
        try {
            File file = writeCsv(leads);
            sendFile(file, leads.size());
        } catch (IOException e) {
            DDLog.e(TAG, "Lead export failed", e);
        }
    }

    private List<Lead> readLeads() {
        List<Lead> leads = new ArrayList<Lead>();
        // Sorted by scan time, newest first, so the CSV lists leads in the same order as the list
        // screen.
        Cursor cursor = getContentResolver().query(LeadsTable.buidLeadsListUri(), UtilCursor.ILeadsQuery.PROJECTION,
                null, null, "lead_scanned_at DESC ");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    leads.add(new Lead(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return leads;
    }

    File writeCsv(List<Lead> leads) throws IOException {
        File dir = new File(getCacheDir(), EXPORT_DIRECTORY);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The timestamp goes down to the second, for example leads-20240101-093000.csv. Another
        // export in the same second reuses that name and overwrites the file.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "leads-" + stamp + ".csv");
        // The charset is set explicitly, so non-ASCII names are written as UTF-8 whatever the
        // device default is.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(toCsvLine(CSV_HEADER));
            for (Lead lead : leads) {
                writer.write(toCsvLine(toRow(lead)));
            }
        } finally {
            writer.close();
        }
        return file;
    }

    /**
     * When a lead has no LeadUser, its first six columns (the contact fields) stay empty. A null
     * value anywhere becomes an empty cell in toCsvLine.
     */
    String[] toRow(Lead lead) {
        LeadUser leadUser = lead.getLeadUser();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return new String[]{
                leadUser != null ? leadUser.getFirstName() : null,
                leadUser != null ? leadUser.getLastName() : null,
                leadUser != null ? leadUser.getTitle() : null,
                leadUser != null ? leadUser.getCompany() : null,
                leadUser != null ? leadUser.getEmailAddress() : null,
                leadUser != null ? leadUser.getIdentifier() : null,
                lead.getNotes(),
                qualificationText(lead.getQualificationValues()),
                lead.getScannedData(),
                lead.getCreated() != null ? dateFormat.format(lead.getCreated()) : null
        };
    }

    /**
     * Only the first qualification value is used: 1, 2 and 3 map to the bad, neutral and good
     * texts. Any other value, or an empty array, gives an empty cell.
     */
    private String qualificationText(int[] qualificationValues) {
        if (qualificationValues == null || qualificationValues.length == 0) {
            return null;
        }
        switch (qualificationValues[0]) {
            case 1:
                return getString(R.string.lead_qualification_bad);
            case 2:
                return getString(R.string.lead_qualification_neutral);
            case 3:
                return getString(R.string.lead_qualification_good);
            default:
                return null;
        }
    }

    /**
     * Each value goes through escapeCsv, which quotes it and doubles inner quotes when needed. For
     * example, Smith, "Jr" becomes "Smith, ""Jr""". Rows end in CRLF.
     */
    static String toCsvLine(String[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            line.append(StringEscapeUtils.escapeCsv(StringUtils.defaultString(values[i])));
        }
        return line.append("\r\n").toString();
    }

    private void sendFile(File file, int count) {
        // The authority is the package name plus the suffix, and it must match the provider
        // declared in the manifest, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/csv");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.leads) + " (" + count + ")");
        User user = StateManager.getUser(this);
        if (user != null && StringUtils.isNotBlank(user.getEmailAddress())) {
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmailAddress()});
        }
        // Grants the receiving app read access to the content URI, which it could not otherwise
        // open.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, getString(R.string.export));
        // The chooser is started from a Service context, which has no task of its own, so NEW_TASK
        // is required.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }
}
