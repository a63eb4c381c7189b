/*
 * Starts MainActivity under Robolectric with one PNG in the media folder and checks that the
 * activity's web server on port 8080 lists that file at /api/files, with its name and its byte
 * size.
 */
package com.draravik.signage;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndServesTheMediaFolderOn8080() throws Exception {
        File png = TestSupport.png("a.png");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            String response = TestSupport.get("http://127.0.0.1:8080/api/files");
            assertTrue(response, response.startsWith("200 ") && response.contains("\"name\":\"a.png\"")
                    && response.contains("\"size\":" + png.length()));
        } finally {
            // The activity is paused, stopped and destroyed even when the assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
