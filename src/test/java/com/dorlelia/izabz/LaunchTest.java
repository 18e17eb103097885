/*
 * Starts app screens the way a launcher would, by asking the package manager for the package's
 * launcher entries and building the matching activity. It then draws each screen into a 360 by 640
 * PNG and collects the texts it shows, so tests can assert on what a user would see. launch and
 * show are static so PlaybackTest can reuse launch with its own Host.
 */
package com.dorlelia.izabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each screen from its launcher entry in the manifest, writes a PNG of it and prints the
 * texts on it. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchTest {

    /**
     * Takes the first launcher entry whose class name ends with "." plus simpleName. The dot means
     * "Audio573292" matches only a class with exactly that last segment, not any name that merely
     * ends in those letters. If no entry matches, the AssertionError fails the calling test.
     */
    static Activity launch(Host host, String simpleName) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + simpleName)) {
                // Copies the query intent, keeping ACTION_MAIN and the launcher category, and pins
                // the resolved class so the activity is started as a launcher start would do it.
                Intent launch = new Intent(main).setClassName(host.app, info.activityInfo.name);
                Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // setup() runs create, start, postCreate, resume and visible, so the returned
                // activity is fully on screen.
                Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
                host.run();
                return activity;
            }
        }
        throw new AssertionError("no launcher entry for " + simpleName);
    }

    static List<String> show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Host.layout(decor);
        // 360 by 640 pixels matches the w360dp-h640dp qualifier, because at mdpi one dp is one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the PNG for that
        // name.
        File out = new File("target/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        List<String> texts = new ArrayList<>();
        Host.collectTexts(decor, texts);
        // Prints the absolute PNG path, then each collected text on its own indented line.
        System.out.println("SCREEN " + out.getAbsolutePath() + "\n  " + String.join("\n  ", texts));
        return texts;
    }

    @Test
    public void audioScreenShowsItsTracksAndControls() throws Exception {
        Activity activity = launch(new Host(), "Audio573292");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> texts = show(activity, "Audio573292");
        assertTrue(texts.contains("Audio"));
        // The recycler must hold exactly four tracks.
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertTrue(texts.contains("Morning Tone"));
        assertTrue(texts.contains("No track"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void webScreenShowsItsPage() throws Exception {
        Activity activity = launch(new Host(), "Facebook69351");
        List<String> texts = show(activity, "Facebook69351");
        assertTrue(texts.contains("Web page"));
        // The WebView's last loaded URL must equal the string resource, so the page comes from
        // that resource.
        assertEquals(activity.getString(R.string.Facebook69351_webview_content),
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
