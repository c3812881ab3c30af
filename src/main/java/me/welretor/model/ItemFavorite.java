package me.welretor.model;

/**
 * Pairs an item with whether the user is waitlisted for it. Equality and hashing depend on just
 * these two fields, not on the BaseModel id.
 */
public class ItemFavorite extends BaseModel {

  private static final long serialVersionUID = 1L;
  
  
  private Item item;
  private boolean isWaitlisted;
  
  
  public Item getItem() {
    return item;
  }
  
  public void setItem(Item item) {
    this.item = item;
  }
  
  /**
   * @return the isWaitlisted
   */
  public boolean isWaitlisted() {
    return isWaitlisted;
  }

  /**
   * @param isWaitlisted the isWaitlisted to set
   */
  public void setIsWaitlisted(boolean isWaitlisted) {
    this.isWaitlisted = isWaitlisted;
  }

  @Override
  public String toString() {
    return "ItemFavorite{" +
    		"item=" + item +
    		", isWaitlisted=" + isWaitlisted +
    		'}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ItemFavorite)) return false;

    ItemFavorite that = (ItemFavorite) o;

    if (isWaitlisted != that.isWaitlisted) return false;
    // A null item equals only another null item; otherwise Item.equals decides.
    if (item != null ? !item.equals(that.item) : that.item != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    // Mirrors equals, so favorites that are equal produce the same hash.
    result = 31 * result + (item != null ? item.hashCode() : 0);
    result = 31 * result + (isWaitlisted ? 1 : 0);
    return result;
  }
  
}
