/*
 * The README's start command: runs the app in Robolectric, the host, from SplashActivity against
 * the backend replacement, writes a PNG of the first screen under target/ and prints which
 * activity and tab it reached. Then the same start once more with the backend stopped, from the
 * cache. Run it with: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.solvanix.zenfie.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.client.sql.CacheDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final String[] TABS = {"Files", "Infos", "Sessions", "Stats", "More"};

    @Test
    public void start() throws Exception {
        AppDriver.backend();
        report("online", AppDriver.start(null));
        AppDriver.backend().stop();
        report("backend stopped", AppDriver.start(null));
    }

    private static void report(String how, ActivityController<AppTabs> controller) throws Exception {
        AppTabs tabs = controller.get();
        int tab = tabs.getCurrentSelectedTabIndex();
        View root = tabs.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + how.replace(' ', '-') + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start (" + how + "): reached " + tabs.getClass().getSimpleName()
                + ", tab " + tab + " (" + (tab >= 0 ? TABS[tab] : "none") + "), "
                + CacheDataManager.getInstance().findAllPhases().size() + " phases and "
                + CacheDataManager.getInstance().findAllGroups().size() + " groups in the cache; screen: " + file);
        controller.pause().stop().destroy();
    }
}
