/*
 * The app's start here, where Robolectric stands in for the device: starts the stand-in servers
 * (stubs/server) on the sample data, points the app at them with -Dselretro.server, starts
 * MainActivity, gives the device a location in Amsterdam, lets the app sync, prints what the
 * screen shows and saves a screenshot of it to target/screenshot.png. Run by the README's start
 * command (mvn -Pstart), not by the tests.
 */
package com.selretro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.R;
import com.selretro.app.MainActivity;
import com.selretro.sdk.SelreTro;
import com.selretro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/server/data"), 0);
        server.start();
        System.setProperty("selretro.server", server.url());
        System.out.println("Stand-in servers at " + server.url());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3791);
        here.setLongitude(4.9003);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        SelreTro sdk = SelreTro.getInstance(null);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (shadowOf(lm).getLocationUpdateListeners().size() > 0 && sdk.getLastLocation() == null) {
                shadowOf(lm).simulateLocation(here);
            }
            if (sdk.getLastLocation() != null && sdk.hasCoupons() && !sdk.isLoading()
                    && server.requests.contains("GET /images")) {
                break;
            }
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            entries.append(i == 0 ? "" : " / ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("Drawer: " + entries);
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.titleView) + " - " + text(row, R.id.subtitleView) + "  " + text(row, R.id.distance));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        sdk.stop();
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
