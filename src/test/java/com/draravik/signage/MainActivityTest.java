package com.draravik.signage;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndServesTheMediaFolderOn8080() throws Exception {
        File media = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SignageMedia");
        media.mkdirs();
        File png = new File(media, "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/files").openConnection();
            String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, conn.getResponseCode() == 200 && body.contains("\"name\":\"a.png\"") && body.contains("\"size\":" + png.length()));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
