/*
 * Stand-in for the sing-box core library, written from this app's calls to it: the real core is a
 * Go library built for Android devices and is not served here. setup files the output that a
 * crashed run left in the working directory as crash_reports/<time>/go.log, as the Go runtime of
 * the core does; newService makes a BoxService of a JSON config; the command constants name what a
 * CommandClient subscribes to.
 */
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Libbox {
  public static final int CommandStatus = 1;
  public static final int CommandGroup = 2;
  public static final int CommandConnections = 3;

  /** What a run that crashed left in the working directory. */
  public static final String CRASH_OUTPUT = "stderr.log";

  private Libbox() {}

  public static String version() {
    return "1.11.0";
  }

  public static void setup(SetupOptions options) throws IOException {
    File left = new File(options.getWorkingPath(), CRASH_OUTPUT);
    if (left.length() == 0) return;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    File reports = new File(options.getWorkingPath(), "crash_reports");
    String stamp = format.format(new Date(left.lastModified()));
    File folder = new File(reports, stamp);
    for (int n = 1; folder.exists(); n++) folder = new File(reports, stamp + "-" + n);
    if (!folder.mkdirs() || !left.renameTo(new File(folder, "go.log"))) {
      throw new IOException("cannot file the crash report in " + folder);
    }
  }

  public static BoxService newService(String config, PlatformInterface platform) throws Exception {
    return new BoxService(new JSONObject(config), platform);
  }

  /** A client that is not subscribed to anything and only sends commands. */
  public static CommandClient newStandaloneCommandClient() {
    return new CommandClient(null, new CommandClientOptions());
  }

  public static WIFIState newWIFIState(String ssid, String bssid) {
    return new WIFIState(ssid, bssid);
  }
}
