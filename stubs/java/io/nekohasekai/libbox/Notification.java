/*
 * Stand-in (sing-box core): a notice the core asks the platform to show the user.
 */
package io.nekohasekai.libbox;

public final class Notification {
  private String identifier;
  private String typeName;
  private int typeID;
  private String title;
  private String subtitle;
  private String body;
  private String openURL;

  public String getIdentifier() { return identifier; }

  public void setIdentifier(String identifier) { this.identifier = identifier; }

  public String getTypeName() { return typeName; }

  public void setTypeName(String typeName) { this.typeName = typeName; }

  public int getTypeID() { return typeID; }

  public void setTypeID(int typeID) { this.typeID = typeID; }

  public String getTitle() { return title; }

  public void setTitle(String title) { this.title = title; }

  public String getSubtitle() { return subtitle; }

  public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

  public String getBody() { return body; }

  public void setBody(String body) { this.body = body; }

  public String getOpenURL() { return openURL; }

  public void setOpenURL(String openURL) { this.openURL = openURL; }
}
