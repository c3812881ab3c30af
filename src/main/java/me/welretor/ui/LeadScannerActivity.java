/*
 * Full-screen portrait camera scanner that turns each scanned QR code or barcode into a new
 * unsynced Lead, saves it through LeadContentProviderAction and opens the lead details screen by
 * its temporary id. The camera starts in onResume, with this activity registered as the result
 * handler, and stops in onPause. handleResult hands the raw text to createLeadObject, which fills
 * LeadUser fields from regex capture groups named by two cloud-config settings, then saves the
 * lead. Any exception on that path shows a toast, logs the error and finishes the activity. A
 * button at the bottom opens the lead list instead.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("Registered")
public class LeadScannerActivity extends Activity implements ZBarScannerView.ResultHandler {


    private Context mContext;
    @InjectView(R.id.lead_scanner_view)
    ZBarScannerView mScannerView;

    @InjectView(R.id.explore_leads_button)
    ColoredButton mExploreLeadsButton;

    private static final int QRCODE = 1;
    private static final int BARCODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous click listener below can start activities with this activity as
        // context.
        mContext = this;

        // Window features must be requested before setContentView, or the framework throws, so
        // this and the fullscreen flags come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.qr_scanner);
        // Binds the @InjectView fields from the inflated layout; both views are null until this
        // runs, so it must follow setContentView.
        ButterKnife.inject(this);


        // The button label, the theme primary color and the click action are handed over in one
        // call.
        mExploreLeadsButton.setData(getResources().getString(R.string.explore_leads), UIUtils.getPrimaryColor(mContext), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent leadListIntent = new Intent(mContext, LeadListFragmentActivity.class);
                mContext.startActivity(leadListIntent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        // Start camera on resume
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop camera on pause
        mScannerView.stopCamera();
    }

    /**
     * Runs once per decoded code: build the lead, store it, then open its details or show an
     * invalid-lead toast.
     */
    @Override
    public void handleResult(Result rawResult) {
        final String result = rawResult.getContents();
        BarcodeFormat type = rawResult.getBarcodeFormat();

        try {
            // The format id is compared against BarcodeFormat.QRCODE's id inside createLeadObject;
            // any other format is stored as BARCODE.
            Lead lead = createLeadObject(result, type.getId());
            saveLeadinDb(lead);

            if (StringUtils.isNotBlank(lead.getTempId())) {
                // The temporary id is the key handed to the details screen, with id type 1 from
                // LeadDetailsFragment.IdType.
                Intent leadDetailIntent = LeadDetailsFragmentActivity.createIntent(mContext, lead.getTempId(), 1);
                startActivity(leadDetailIntent);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(this, "Scanned Failed! Data not recognized", Toast.LENGTH_SHORT).show();
            DDLog.e("Offline", e.getMessage(), e);
            finish();
        }


    }

    private void showUnHandledQRDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.unknown_qr_code);
        alert.setMessage(getString(R.string.we_re_not_sure_how_to_handle_this_qr_code_try_again_));

        alert.setPositiveButton(R.string.qrcode_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing -- dialog dismisses
            }
        });

        alert.setNegativeButton(R.string.qrcode_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // exit the activity in this case
                finish();
            }
        });

        alert.show();

    }

    /***
     * Creates a lead from the scanned value, mapping its fields with the configured badge scan expression
     *
     * @param result scanned value/result from scan
     * @param type   type of result in our case QR_CODE or BARCODE
     * @return the new, not yet synced lead
     */
    private Lead createLeadObject(final String result, int type) {


        Lead lead = new Lead();
        lead.setScannedData(result);


        LeadUser leadUser = new LeadUser();
        if (type == BarcodeFormat.QRCODE.getId()) {
            lead.setScanType(QRCODE);
        } else {
            lead.setScanType(BARCODE);
        }

        String badgeScanExpression = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
        String badgrScanParseGroups = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
        // Field mapping only happens when both settings are non-empty; otherwise the lead is saved
        // with an empty LeadUser and only the raw scanned data.
        if (!StringUtils.isEmpty(badgrScanParseGroups) && !StringUtils.isEmpty(badgeScanExpression)) {

            // DOTALL lets '.' span line breaks inside multi-line badge payloads, and matching
            // ignores case.
            Pattern pattern = Pattern.compile(badgeScanExpression, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(result);
            // find() takes the first match anywhere in the text rather than requiring the whole
            // payload to match.
            if (matcher.find()) {

                int groups = matcher.groupCount();
                String[] keys = badgrScanParseGroups.split(",");
                // Key i maps to capture group i + 1. With groups "id,firstname,lastname" and an
                // expression with 2 groups, group 1 goes to identifier, group 2 to first name, and
                // "lastname" is skipped because groupCount is 2. Unknown keys are ignored, and
                // keys are not trimmed, so " email" with a space matches nothing.
                for (int i = 0; i < keys.length; i++) {

                    if (groups > i) {
                        if ("id".equalsIgnoreCase(keys[i])) {
                            leadUser.setIdentifier(matcher.group(i + 1));
                        } else if ("firstname".equalsIgnoreCase(keys[i])) {
                            leadUser.setFirstName(matcher.group(i + 1));
                        } else if ("lastname".equalsIgnoreCase(keys[i])) {
                            leadUser.setLastName(matcher.group(i + 1));
                        } else if ("email".equalsIgnoreCase(keys[i])) {
                            leadUser.setEmailAddress(matcher.group(i + 1));
                        } else if ("title".equalsIgnoreCase(keys[i])) {
                            leadUser.setTitle(matcher.group(i + 1));
                        } else if ("company".equalsIgnoreCase(keys[i])) {
                            leadUser.setCompany(matcher.group(i + 1));
                        }

                    }
                }

            }
        }

        // Lead is not synced yet
        lead.setTryNextStamp(System.currentTimeMillis());
        lead.setSynced(false);

        lead.setSource(1);

        // 15 random alphanumeric characters; this is the id handleResult passes to the details
        // screen.
        lead.setTempId((RandomStringUtils.randomAlphanumeric(15)));

        // Created is built from the try-next stamp so both carry the same millisecond.
        lead.setCreated(new Date(lead.getTryNextStamp()));
        // Set the User Information.
        User capturer = new User();
        // The capturing user carries only an id, taken from StateManager.
        capturer.setId(StateManager.getUserId(LeadScannerActivity.this));

        lead.setUser(capturer);

        lead.setLeadUser(leadUser);
        return lead;
    }

    private void saveLeadinDb(Lead lead) {

        LeadContentProviderAction actionSave = new LeadContentProviderAction(LeadScannerActivity.this);
        actionSave.execute(lead);
    }

}
