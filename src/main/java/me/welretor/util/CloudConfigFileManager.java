/*
 * Downloads an assets zip in the background, extracts the icons named by the current event
 * configuration into app-private files, and keeps configuration settings in a per-event
 * SharedPreferences file. onHandleIntent streams the zip from the ZIPURL extra into assets.zip and
 * reports progress to an optional ResultReceiver. unPackAndSaveAssets then decodes each matching
 * grid and update icon and rewrites it as a PNG under its density-adjusted name.
 * readImageFromAssetsZip reads those files back using the same getImageNameToLoad rule. The static
 * setting helpers pick the preference file from the event EventConfigManager holds at call time.
 */
package me.welretor.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.ImageResizerUtil;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.Settings;
import me.welretor.model.UpdateObjects;

import org.apache.commons.lang3.StringUtils;

public class CloudConfigFileManager extends IntentService {
	/**
	 * Intent extra key for the ResultReceiver that receives the status codes below.
	 */
	public static final String CLOUD_CONFIG_RECEIVER = "CloudConfigReceiver";
	/**
	 * STATUS_RUNNING carries a "progress" percentage; error and finished send an empty Bundle.
	 */
	public final static int STATUS_RUNNING = 1;
	public final static int STATUS_ERROR = 2;
	public final static int STATUS_FINISHED = 3;
	private static final String TAG = "CloudSyncService";
	private static final String ZIP_FILE = "assets.zip";
	/**
	 * Filled with the current event id, giving one preferences file per event.
	 */
	private static final String CONFIG_PREFERENCES_FILE_NAME = "config_prefs_%s";
	public static final String ZIPURL = "ZIPURL";
	
	public CloudConfigFileManager() {
		super(TAG);
	}
	
	/**
	 * Returns true in every case; settings are written first, then flags are set from the grid
	 * items.
	 */
	public static boolean saveConfigSettingsAndSetFlags(Admin eventConfig, Context context) {
		createConfigPrefs(eventConfig,context);
		setFlags(eventConfig,context);
		
		return true;
	}
	
	public static void createConfigPrefs(Admin eventConfig, Context context) {
		SharedPreferences configPrefs = context.getSharedPreferences(getCurrentConfigPrefFileName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor configPrefEditor = configPrefs.edit();
		for (Settings setting : eventConfig.getConfiguration().getSettings()) {
			// Keys are lowercased with Locale.US, just as getSetting lowercases its lookup key, so
			// case never matters; two names equal after lowercasing keep the later value.
			configPrefEditor.putString(setting.getName().toLowerCase(Locale.US), setting.getValue());
		}
		// commit writes synchronously, so the settings can be read as soon as this returns.
		configPrefEditor.commit();
	}
	
	public static void setFlags(Admin eventConfig, Context context) {
        for(Grid gridItem : eventConfig.getConfiguration().getGrid()){
            // Any grid item whose Android URL contains "activityfeed" in any case turns the flag
            // on; nothing here turns it off.
            if(gridItem.getUrl().getAndroid().toLowerCase(Locale.US).contains("activityfeed")){
                StateManager.setIsNewActivityFeed(context, true);
            }
        }
	}
	
	public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
	}
	public static String getSetting(Context context, CloudConfigSetting setting){
		SharedPreferences configPrefs = context.getSharedPreferences(getCurrentConfigPrefFileName(context), Context.MODE_PRIVATE);
		// Returns the empty string when the key is absent.
		return configPrefs.getString(setting.getConfigKey().toLowerCase(Locale.US), "");
	}
	
	public static String getSetting(Context context, CloudConfigSetting setting, String defaultValue){
		String configPrefStringValue = getSetting(context, setting);
		// Blank values, including whitespace-only ones, fall back to defaultValue.
		return StringUtils.isBlank(configPrefStringValue) ? defaultValue : configPrefStringValue;
	}
	
	
	public static boolean isSettingEnabled(Context context, CloudConfigSetting setting){
		String configPref = getSetting(context, setting);
		// Only the text "true" in any case counts as enabled, so a missing key gives false.
		return "true".equalsIgnoreCase(configPref);
	}
	
	public static boolean isSettingEnabled(Context context, CloudConfigSetting setting, boolean defaultValue){
		String configPref = getSetting(context, setting);
		// Example: stored "TRUE" gives true, stored "no" gives false, and a missing or blank value
		// gives defaultValue.
		return StringUtils.isBlank(configPref) ? defaultValue : "true".equalsIgnoreCase(configPref);
	}
	
	public static Bitmap readImageFromAssetsZip(String imageName, Context context,  ImageType type) throws ZipException, IOException, NullPointerException {

		Bitmap bitmap = null;
		// The name must resolve exactly as in unPackAndSaveAssets, because that is the name the
		// file was written under.
		String imageNameToLoad = getImageNameToLoad(context, type, imageName);
		FileInputStream fis = new FileInputStream(context.getFileStreamPath(imageNameToLoad));

		bitmap = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(fis);
		fis.close();
        
		return bitmap;

		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String url = intent.getStringExtra(ZIPURL);
		// The receiver is optional; every send below checks it for null first.
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(CLOUD_CONFIG_RECEIVER);
		HttpURLConnection conexion = null;
		try {
		      
		      URL zipurl = new URL(url);
		      conexion = (HttpURLConnection)zipurl.openConnection();
		      conexion.connect();
		      		   
		      // this will be useful so that you can show a tipical 0-100% progress bar
		      int lenghtOfFile = conexion.getContentLength();

		      // download the file
		      InputStream input = new BufferedInputStream(zipurl.openStream());
		      OutputStream output = openFileOutput(ZIP_FILE, MODE_PRIVATE);
		      byte data[] = new byte[1024];

		      long total = 0;
		      int count;
		      while ((count = input.read(data)) != -1) {
		        total += count;
		        // publishing the progress....
		        Bundle resultData = new Bundle();
		        // Example: 512 bytes read out of a reported 1024 gives progress 50.
		        resultData.putInt("progress" ,(int) (total * 100 / lenghtOfFile));
		        if(receiver != null)
		        	receiver.send(STATUS_RUNNING, resultData);
		        
		        output.write(data, 0, count);
		        
		      }
		      
		      output.flush();
		      output.close();
		      input.close();
		      // Unpacking runs only after the zip is fully written and closed; an exception here
		      // or during the download sends STATUS_ERROR instead.
		      unPackAndSaveAssets();
		      
		      
		    } catch (Exception e) {
		    	DDLog.e("DD", "error", e);
		    	if(receiver != null)
		    		receiver.send(STATUS_ERROR, Bundle.EMPTY);
		    } finally{
		    	if(conexion != null) conexion.disconnect();
		    }
			
		

		// Sent even after STATUS_ERROR, so the receiver must track errors itself, as
		// DownloadReceiver does with mHasError.
		if(receiver != null)
			receiver.send(STATUS_FINISHED, Bundle.EMPTY);
	}
	
	/**
	 * Needs a current event in EventConfigManager; for example, an event id of 42 selects the file
	 * config_prefs_42.
	 */
	private static synchronized String getCurrentConfigPrefFileName(Context context){
        String currentEventId= EventConfigManager.getInstance(context).getEventConfig().getId();
        return  String.format(CONFIG_PREFERENCES_FILE_NAME,currentEventId);
	}
	
	public enum ImageType {
		GRID,UPDATE, ICON
	}

	private static String getImageNameToLoad(Context context, ImageType type, String imageName) {
		String imageNameToLoad = imageName;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				if(!imageName.contains(".")) {
					imageNameToLoad += ".png";
				} 
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				// On medium density, ICON names are left without an extension.
				if(!imageName.contains(".") && !type.equals(ImageType.ICON)) {
					imageNameToLoad += ".png";
				}
				break;
			case DisplayMetrics.DENSITY_TV:
			case DisplayMetrics.DENSITY_HIGH:
				if(!imageName.contains(".")) {
					if(type.equals(ImageType.GRID)) {
						imageNameToLoad += ".png";
					} else if(type.equals(ImageType.UPDATE)) {
						imageNameToLoad += "@40px.png";
					}
				}
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
			// Any density not listed above, including higher ones, follows these extra-high rules.
			default:
				if(!imageName.contains(".")) {
					if(type.equals(ImageType.GRID)) {
						imageNameToLoad += "@2x.png";
					} else if(type.equals(ImageType.UPDATE)) {
						imageNameToLoad += "@40px.png";
					}
				}
				break;
		}
		return imageNameToLoad;
	}
	
	private void unPackAndSaveAssets() throws ZipException, IOException {
		ZipFile assetsZip = new ZipFile(getFileStreamPath(ZIP_FILE));
		
		// With no current event config nothing is extracted, but the zip is still closed below.
		Admin configItems = EventConfigManager.getInstance(CloudConfigFileManager.this).getEventConfig();
		if(configItems != null) {
			List<Grid> gridItems = configItems.getConfiguration().getGrid();
			// Grid and update icons alike are decoded to the navigation drawer image size in both
			// dimensions.
			int width = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
			int height = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
			for (Grid grid : gridItems) {
				String icon = grid.getIcon();
				if(icon != null){
					String imageNameToLoad = getImageNameToLoad(CloudConfigFileManager.this, ImageType.GRID, grid.getIcon());
					ZipEntry gridEntry = assetsZip.getEntry(imageNameToLoad);
					// An icon named in the config but missing from the zip is skipped without
					// error.
					if(gridEntry == null) continue;
					InputStream inputStream = assetsZip.getInputStream(gridEntry);
					Bitmap bm = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(inputStream,width,height);
					// Saved under the same density-adjusted name, which is the file
					// readImageFromAssetsZip later opens.
					writeBitmapToFile(imageNameToLoad, bm);
					inputStream.close();
				}
			}
			List<UpdateObjects> updateItems = configItems.getConfiguration().getUpdateObjects();
			for (UpdateObjects updateObject : updateItems) {
				if(updateObject.getIcon() == null) continue;
				String imageNameToLoad = getImageNameToLoad(CloudConfigFileManager.this, ImageType.UPDATE, updateObject.getIcon());
				ZipEntry updateEntry = assetsZip.getEntry(imageNameToLoad);
				if(updateEntry == null) continue;
				InputStream inputStream = assetsZip.getInputStream(updateEntry);
				Bitmap bm = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(inputStream, width, height);
				writeBitmapToFile(imageNameToLoad, bm);
				inputStream.close();
			}
		} 
		if(assetsZip != null) {
			assetsZip.close();
		}
	}
	
	private void writeBitmapToFile(String name, Bitmap bitmap) throws IOException {
		OutputStream bitmapOut = openFileOutput(name, MODE_PRIVATE);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapOut);
		bitmapOut.close();
	}
}
