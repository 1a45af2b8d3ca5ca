package com.garmeria.Criterion;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.esupcommon.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stub server and the launcher under Robolectric, prints the texts on
 * screen and writes target/screen.png once signed in (-Dconfig=ID picks the server config, else the first). Not a test (surefire runs it only when named with -Dtest=StartApp).
 * With -Dmapcode=CODE (e.g. 3-12-45-7-0-0-0) it types the code in the launcher, searches and shows each of
 * citizenship's six tabs (target/screen-tab0.png ...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first start asks for the server config: pick the one named by -Dconfig, else the first
        AlertDialog chooser = Session.chooser();
        CharSequence[] configs = shadowOf(chooser).getItems();
        System.out.println("screen (dialog): " + shadowOf(chooser).getTitle() + " " + Arrays.toString(configs));
        shadowOf(chooser).clickOnItem(Math.max(0, Arrays.asList(configs).indexOf(System.getProperty("config"))));
        Session.signedIn((MainActivity) activity);
        System.out.println("signed in as " + ((MainActivity) activity).user.getUserName());
        show(activity, "target/screen.png");
        String code = System.getProperty("mapcode");
        if (code != null) {
            citizenship c = Robolectric.buildActivity(citizenship.class,
                    CitizenshipTest.search((MainActivity) activity, code.split("-"))).setup().get();
            for (int tab = 0; tab < 6; tab++) {
                c.getTabHost().setCurrentTab(tab);
                for (int i = 0; i < 30; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                System.out.println("tab " + tab + ":");
                show(c, "target/screen-tab" + tab + ".png");
            }
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
