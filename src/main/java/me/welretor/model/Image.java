package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Holds one image url, its thumbnail url and a display order, and converts lists of images to and
 * from JSON with a Gson instance the caller supplies. Equality and hashing use only these three
 * fields, not the BaseModel id.
 */
public class Image extends BaseModel {

  private static final long serialVersionUID = 1L;
  private String url;
  private String thumbnailUrl;
  private int displayOrder;

  public static String createImageListJson(List<Image> mvList, Gson gson) {
    return gson.toJson(mvList);
  }

  public static List<Image> createImageList(String mvJsonString, Gson gson) {
    // The anonymous TypeToken subclass keeps the List<Image> generic type at runtime, so Gson
    // builds Image elements rather than generic maps.
    Type listType = new TypeToken<List<Image>>() {
    }.getType();
    return gson.fromJson(mvJsonString, listType);
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {

    // An empty url is stored as null
    this.url = (url == null || "".compareTo(url) == 0 ? null : url);
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setThumbnailUrl(String iconUrl) {
    this.thumbnailUrl = iconUrl;
  }

  public int getDisplayOrder() {
    return displayOrder;
  }

  public void setDisplayOrder(int displayOrder) {
    this.displayOrder = displayOrder;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    // Any object that is not an Image, including null, is unequal; subclasses of Image can still
    // compare equal.
    if (obj instanceof Image) {
      equal = true;
      Image imObj = (Image) obj;
      if (!ObjectUtils.isEqual(url, imObj.url)
          || !ObjectUtils.isEqual(thumbnailUrl, imObj.thumbnailUrl)
          || !ObjectUtils.isEqual(displayOrder, imObj.displayOrder)
          ) {
        equal = false;
      }
    }
    return equal;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal images hash alike. With both urls null and
    // display order 5, the steps give 0, then 0, then 5.
    int result = 0;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
    result = 31 * result + this.displayOrder;
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Image [");
    builder.append(" url='").append(url).append("'");
    builder.append(" thumbnailUrl='").append(thumbnailUrl).append("'");
    builder.append(" displayOrder='").append(displayOrder).append("'");
    builder.append(" ]");
    return builder.toString();
  }

}
