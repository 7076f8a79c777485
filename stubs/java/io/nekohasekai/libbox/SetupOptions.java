/*
 * Stand-in (sing-box core): the paths the core works in.
 */
package io.nekohasekai.libbox;

public final class SetupOptions {
  private String basePath;
  private String tempPath;
  private String workingPath;
  private boolean isTVOS;
  private boolean fixAndroidStack;

  public String getBasePath() { return basePath; }

  public void setBasePath(String basePath) { this.basePath = basePath; }

  public String getTempPath() { return tempPath; }

  public void setTempPath(String tempPath) { this.tempPath = tempPath; }

  public String getWorkingPath() { return workingPath; }

  public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }

  public void setIsTVOS(boolean isTVOS) { this.isTVOS = isTVOS; }

  public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }
}
