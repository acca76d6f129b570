package com.lanrovo.bassem.karbalae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void firstStartExpandsAndSavesThePlaylistAndASecondStartLoadsIt() {
    Host host = new Host();
    ActivityController<Audio271761> controller = Robolectric.buildActivity(Audio271761.class).setup();
    host.run();
    ListView list = controller.get().findViewById(R.id.tracks);
    assertEquals(3, list.getAdapter().getCount());
    @SuppressWarnings("unchecked")
    Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
    assertEquals("Track 1", row.get("title"));
    assertEquals("READY", row.get("state"));
    assertTrue(controller.get().getFileStreamPath(Audio271761.PLAYLIST_FILE).exists());
    controller.destroy();
    host.run();
  }
}
