/*
 * Fetches the current event's app configuration from the server. When the configuration is new, it
 * stores its settings, colors and update date, then downloads the asset zip through
 * CloudConfigFileManager if the asset URL changed or assets were never downloaded. The listener
 * reports success when nothing newer exists, when no asset download is needed, or when the zip
 * service finishes without error. It reports an error on a request failure, an empty response or a
 * failed asset download. shouldDownloadConfig lets callers skip the request entirely, and
 * DownloadReceiver relays the service's status codes back to the calling thread.
 */
package me.welretor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.ui.OnboardingFlowActivity;

import org.apache.commons.lang3.StringUtils;

public class ConfigAndAssetsDownloader {
    // Thirty minutes
    private static final long OLD_CONFIG_MILLISECONDS = 1000 * 60 * 30;

    public interface ConfigAndAssetsDownloadListener {
        void onConfigDownloadSuccess();

        void onConfigDownloadError();
    }

    public static void downloadConfig(final Context mContext, final ConfigAndAssetsDownloadListener listener) {

        // Needs a current event config; its id goes to the server, and the event is passed on to
        // record when the config was downloaded.
        final Admin event = EventConfigManager.getInstance(mContext).getEventConfig();

        ServerApi.getAppConfigV2(event.getId(), new NetworkRequestProgressDialogCallback<List<Admin>>(mContext, R.string.getting_configuration_) {

            @Override
            public void onResult(ApiResponse<List<Admin>> apiResponse) {
                handleAppConfigDownloadSuccess(apiResponse, mContext, event, listener);
            }

            @Override
            public void onError(final ResponseException error) {
                listener.onConfigDownloadError();
            }
        });

    }

    public static void handleAppConfigDownloadSuccess(ApiResponse<List<Admin>> apiResponse, Context mContext, Admin event, ConfigAndAssetsDownloadListener listener) {
        List<Admin> result = apiResponse.getValue();
        if (result != null && !result.isEmpty()) {
            // Only the first returned config is used; the sync time is keyed by the activity class
            // name plus that config's id.
            StateManager.setSyncTime(mContext, OnboardingFlowActivity.class.getSimpleName() + result.get(0).getId());
            // Example: if the stored update date is equal to or later than the server's and assets
            // are already downloaded, nothing is saved and success is reported at once.
            if (StateManager.getUpdatedConfigDate(mContext).getTime() >= result.get(0).getUpdated().getTime() && StateManager.isAssetsDownloaded(mContext)) {
                listener.onConfigDownloadSuccess();
            } else { // New or updated configuration found
                // The new update date is stored before any asset download starts, but
                // shouldDownloadConfig keeps returning true until assets are marked downloaded.
                StateManager.setConfigDownloadedAt(mContext, event);
                Admin config = result.get(0);
                final boolean configSaved = saveConfig(mContext, config);
                StateManager.setConfigDownloaded(mContext, configSaved);
                keepColors(mContext, config.getConfiguration().getColors());
                StateManager.setUpdatedConfigDate(mContext, result.get(0).getUpdated());
                final String assetsUrl = config.getAssetPackageUrl();
                if (shouldDownloadAssets(mContext, assetsUrl)) {
                    downloadAssetsZip(mContext, assetsUrl, listener);
                } else {
                    listener.onConfigDownloadSuccess();
                }

            }

        } else {
            // A null or empty list counts as an error and shows a generic toast.
            Toast.makeText(mContext, mContext.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            listener.onConfigDownloadError();
        }

    }

    public static boolean shouldDownloadConfig(Context mContext) {

        final Admin selectedEvent = EventConfigManager.getInstance(mContext).getEventConfig();
        // Requires a selected event with a non-blank id and an available network. Beyond that, any
        // one of these is enough: a server config newer than the stored date, config or assets not
        // marked downloaded, or a last download older than thirty minutes.
        return selectedEvent != null && !StringUtils.isBlank(selectedEvent.getId()) && WelreTorApplication.getInstance().checkNetworkService() && (
                selectedEvent.getUpdated().getTime() > StateManager.getUpdatedConfigDate(mContext).getTime() || !StateManager.isConfigDownloaded(mContext) || !StateManager.isAssetsDownloaded(mContext) || isConfigOld(mContext, selectedEvent));
    }

    private static void keepColors(final Context mContext, final List<Colors> colors) {
        StateManager.setColors(colors, mContext);
    }

    private static boolean saveConfig(final Context mContext, final Admin admin) {
        // Settings are written before setCurrentEvent runs.
        boolean success = CloudConfigFileManager.saveConfigSettingsAndSetFlags(admin, mContext);
        StateManager.setCurrentEvent(mContext, admin);
        return success;
    }

    private static boolean shouldDownloadAssets(Context context, String newAssetUrl) {
        // Example: assets already downloaded from the same URL gives false; a different URL forces
        // a new download.
        return !StateManager.isAssetsDownloaded(context) || !StateManager.getAssetsUrl(context).equals(newAssetUrl);
    }

    private static boolean isConfigOld(Context context, Admin event) {
        // Example: a config downloaded 31 minutes ago falls before now minus 1,800,000 ms, so it
        // counts as old.
        final long someTimeInThePast = System.currentTimeMillis() - OLD_CONFIG_MILLISECONDS;
        return someTimeInThePast > StateManager.getConfigDownloadedAt(context, event);
    }

    protected static void downloadAssetsZip(final Context mContext, final String assetPackageUrl, final ConfigAndAssetsDownloadListener listener) {
        final ProgressDialog zipDownloadProgressDialog = new ProgressDialog(mContext);
        zipDownloadProgressDialog.setMessage(mContext.getString(R.string.downloading_assets));
        zipDownloadProgressDialog.setIndeterminate(false);
        zipDownloadProgressDialog.setMax(100);
        zipDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        zipDownloadProgressDialog.setCancelable(false);
        zipDownloadProgressDialog.setCanceledOnTouchOutside(false);
        // The dialog is skipped only for an Activity that is finishing; any other context shows
        // it.
        if (mContext instanceof Activity) {
            if (!((Activity) mContext).isFinishing()) {
                zipDownloadProgressDialog.show();
            }
        } else {
            zipDownloadProgressDialog.show();
        }
        Intent zipIntent = new Intent(mContext, CloudConfigFileManager.class);
        // Same key as CloudConfigFileManager.ZIPURL, which the service reads.
        zipIntent.putExtra("ZIPURL", assetPackageUrl);
        // new Handler() binds to the calling thread's Looper, so the receiver's callbacks run on
        // that thread.
        zipIntent.putExtra(CloudConfigFileManager.CLOUD_CONFIG_RECEIVER, new DownloadReceiver(mContext, new Handler(), assetPackageUrl, zipDownloadProgressDialog, listener));
        mContext.startService(zipIntent);
    }

    private static class DownloadReceiver extends ResultReceiver {
        private Context mContext;
        private String mAssetsUrl;
        private ProgressDialog mProgressDialog;
        private ConfigAndAssetsDownloadListener mListener;
        /**
         * Set on STATUS_ERROR so that the STATUS_FINISHED the service sends afterwards neither
         * marks assets downloaded nor reports success.
         */
        private boolean mHasError = false;

        public DownloadReceiver(Context context, Handler handler, String assetsUrl, ProgressDialog progressDialog,
                                ConfigAndAssetsDownloadListener listener) {
            super(handler);
            mContext = context;
            mAssetsUrl = assetsUrl;
            mProgressDialog = progressDialog;
            mListener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case CloudConfigFileManager.STATUS_RUNNING:
                    // The percentage computed by the service, matching the dialog's maximum of
                    // 100.
                    int progress = resultData.getInt("progress");
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(progress);
                    }
                    break;
                case CloudConfigFileManager.STATUS_ERROR:
                    Toast.makeText(mContext, R.string.error_downloading_assets, Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    mHasError = true;
                    mListener.onConfigDownloadError();
                    break;
                case CloudConfigFileManager.STATUS_FINISHED:
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // A failure while dismissing is sent to crash reporting and logged, and
                        // the listener is told of an error.
                        CrashReportUtils.reportException(e);
                        DDLog.e(Utils.getLoggerTag(getClass()), e.getMessage() + " ");
                        mListener.onConfigDownloadError();
                    }
                    if (!mHasError) {
                        // The URL is stored with the flag so shouldDownloadAssets can skip the
                        // same package next time.
                        StateManager.setAssetsDownloaded(mContext, true, mAssetsUrl);
                        mListener.onConfigDownloadSuccess();
                    }
                    break;
            }
        }
    }

}
