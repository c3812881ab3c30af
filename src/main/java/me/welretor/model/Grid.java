/*
 * Describes one grid tile with a title, icon and url, and works out which micro app the tile opens
 * from the url's Android string. getMicroAppsProperty reparses that string through parseUrl on
 * each call. getLeadsMicroAppGridObject uses it to find the first tile that resolves to
 * MicroApps.LEADS.
 */
package me.welretor.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import me.welretor.api.MicroApps;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class Grid implements Serializable {
	private static final String TAG = LogUtils.getTag(Grid.class);
  private String title;
  private String icon;
  private Url url;
  private MicroAppsProperty microAppsProperty;

  /**
   * Returns the first match in list order, or null for an empty list or when nothing matches; each
   * check reparses that grid's url.
   */
  public static Grid getLeadsMicroAppGridObject(List<Grid> gridList) {
    for (Grid grid : gridList) {
      if (grid.getMicroAppsProperty().getMicroApps() == MicroApps.LEADS)
        return grid;
    }
    
    return null;
  }
  
  public Url getUrl() {
    return url;
  }

  public void setUrl(Url url) {
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public MicroAppsProperty getMicroAppsProperty() {
    return parseUrl(url);
  }

  public void setMicroAppsProperty(MicroAppsProperty microAppsProperty) {
    this.microAppsProperty = microAppsProperty;
  }

  private MicroAppsProperty parseUrl(Url url) {
    String iosUrl = url.getAndroid();
    String[] urlXX = iosUrl.split("/");
    MicroApps mapp = MicroApps.ERROR;
    boolean link = false;
    MicroAppsProperty property = new MicroAppsProperty();
    try
    {
    	if(urlXX[0].contains("http"))
    	{//Web links that decode to tt://about open the about page
    		try {
    			String decodedHttpLink = URLDecoder.decode(iosUrl,"utf-8");
				if(decodedHttpLink.toLowerCase(Locale.US).contains("tt://about"))
				{
					mapp = MicroApps.ABOUT;
				}
				else
				{
					mapp = MicroApps.WEB;
				}
				link = true;
			} 
    		catch (UnsupportedEncodingException e) 
    		{
				DDLog.e(TAG, e.getLocalizedMessage(), e);
				mapp = MicroApps.WEB;
				link = true;
			}			
    	}
    	else if(urlXX[0].toLowerCase(Locale.US).contains("http"))
      {
    		mapp = MicroApps.WEB;
      	link = true;
      }
      else
      {
        mapp = MicroApps.getMicroAppByName(urlXX[2]);
      }
      
      // Web links never get an id, even when they have more than three segments.
      if(urlXX.length > 3 && !link)
      {
        property.setId(urlXX[3]);
        
  			if (mapp == MicroApps.ITEM || mapp == MicroApps.TOPICINFO 
            || mapp == MicroApps.UNIVERSALFEED || mapp == MicroApps.LEADS 
            ||  mapp == MicroApps.ACTIVITYFEED) { 

        } else if( mapp == MicroApps.SUBJECTS) {

				} else if( mapp == MicroApps.PHOTOFEED) {

				}
      }
    } 
    catch(Exception e)
    {
      DDLog.e(TAG, "Error parsing microapp", e);
    }
    property.setMicroApps(mapp);
    return property;
  }	
  
}
