package com.siemens.spclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * J1: the launcher opens the main screen. Also the README's start command: it writes a PNG of the
 * screen for a phone and a tablet to ${screenshot.dir:-target/screenshots}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneShowsSitesList() throws Exception {
        MainActivity main = start();
        assertNull(main.findViewById(R.id.sidemenu));
        Fragment sites = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = sites.getView().findViewById(android.R.id.list);
        assertEquals("showSites", sites.getArguments().getString("identifier"));
        TextView demoRow = (TextView) list.getChildAt(1).findViewById(R.id.titleLabel);
        assertEquals("Demo site", demoRow.getText().toString());
        assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        save(main, "phone.png");

        // Back at the root ends the app: Android finishes the splash, which keeps no history, once
        // the main screen covers it, so nothing is left under the main screen to start it again.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        ActivityInfo splash = main.getPackageManager().getActivityInfo(new ComponentName(main, SplashActivity.class), 0);
        assertEquals(ActivityInfo.FLAG_NO_HISTORY, splash.flags & ActivityInfo.FLAG_NO_HISTORY);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletShowsNavigationPane() throws Exception {
        MainActivity main = start();
        Fragment navigation = main.getSupportFragmentManager().findFragmentById(R.id.sidemenu);
        assertNotNull(navigation.getView().findViewById(android.R.id.list));
        save(main, "tablet.png");
    }

    static void save(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
