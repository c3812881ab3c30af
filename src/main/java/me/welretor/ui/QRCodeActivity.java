package me.welretor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * The QR code micro app: a full-screen camera scanner. A scanned dd:// or tt:// route opens its screen, a web
 * address opens in the web page screen; anything else asks whether to scan again.
 */
public class QRCodeActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.qr_code_scanner);
        mScannerView = (ZBarScannerView) findViewById(R.id.qr_code_scanner_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        String contents = result != null ? result.getContents() : null;
        Intent intent = createIntentForCode(contents);
        trackScan(contents, intent != null);
        if (intent != null) {
            startActivity(intent);
            finish();
        } else {
            showUnhandledQRDialog();
        }
    }

    /**
     * @param contents the scanned text
     * @return the screen the code leads to, or null when the app cannot handle it
     */
    Intent createIntentForCode(String contents) {
        if (StringUtils.isBlank(contents)) {
            return null;
        }
        String code = contents.trim();
        String lowerCode = code.toLowerCase(Locale.US);
        if (lowerCode.startsWith("dd://") || lowerCode.startsWith("tt://")) {
            return RouteHelper.getIntentFromRoute(code, this, null);
        } else if (lowerCode.startsWith("http://") || lowerCode.startsWith("https://")) {
            return WebsiteFragmentActivity.createIntent(this, code);
        }
        return null;
    }

    private void showUnhandledQRDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unknown_qr_code)
                .setMessage(R.string.we_re_not_sure_how_to_handle_this_qr_code_try_again_)
                .setPositiveButton(R.string.qrcode_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mScannerView.resumeCameraPreview(QRCodeActivity.this);
                    }
                })
                .setNegativeButton(R.string.qrcode_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void trackScan(String contents, boolean handled) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("qrCodeScanned")
                .addMetadata("Contents", contents)
                .addMetadata("Handled", handled)
                .track();
    }
}
