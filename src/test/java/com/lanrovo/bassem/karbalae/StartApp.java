/*
 * Runs the single start test under Robolectric from a plain main method and reports its outcome
 * through the exit status. The test sets up the activity, calls run on a Host, then prints the app
 * name, the header's size and each laid-out track row's two text lines.
 */
package com.lanrovo.bassem.karbalae;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric as the Android host, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  public static void main(String[] args) {
    // Request.method limits the run to start while still going through RobolectricTestRunner, so
    // the Android environment is set up.
    final org.junit.runner.Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    // Any failure gives exit status 1.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    final Host host = new Host();
    final Audio271761 activity = Robolectric.setupActivity(Audio271761.class);
    // Called only after setupActivity has created, started and resumed the activity.
    host.run();
    final View header = activity.findViewById(R.id.header);
    System.out.println(activity.getString(R.string.app_name) + " - header "
        + header.getWidth() + "x" + header.getHeight());
    final ListView list = activity.findViewById(R.id.tracks);
    // getChildCount counts only rows the ListView has laid out, not every adapter item.
    for (int i = 0; i < list.getChildCount(); i++) {
      final View row = list.getChildAt(i);
      System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + "  ["
          + ((TextView) row.findViewById(android.R.id.text2)).getText() + "]");
    }
  }
}
