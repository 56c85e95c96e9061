// Host's side (what a device provides) for tests and the start: the start command, the app launched on the host.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.VoicePagerAdapter;
import com.gallanex.fragment.HomeFragment;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;

/**
 * {@code mvn -B test -Dtest=AppStart -Dstart.audio=/path/to/folder}: installs the host, puts the
 * folder's audio files in the media store (as the media scanner would, date_added = the file's
 * modification time), starts the app from its manifest, waits for the home screen, prints what it
 * shows and writes start-screen.png into the build folder (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** First exception that ended a thread of the app (as a crash would on a device). */
    private static volatile Throwable crash;

    /**
     * Order matters: the crash handler goes in first so failures on background threads during
     * startup are recorded, Host.install must run before scanFolder because adding a media file
     * needs the installed store, and the screen is printed only after awaitHome sees both tab
     * pages.
     */
    @Test
    public void start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Keeps only the first failure, so awaitHome reports the root crash rather than a
            // later one that followed from it.
            if (crash == null) crash = e;
            e.printStackTrace();
        });
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // A device creates the manifest's providers when the process starts (androidx-startup starts
        // ProcessLifecycleOwner there); Robolectric creates them only on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();
        // With no start.audio property the default is an empty string, which scanFolder reports
        // and skips, so the app starts on an empty media store.
        scanFolder(System.getProperty("start.audio", ""));

        // setup drives the activity through create, start and resume before returning.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = awaitHome(activity, 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // let tab/page animations finish
        // idleFor advances the clock; this extra idle runs whatever those delayed tasks posted for
        // now.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== Home screen ===");
        System.out.println("title: " + text(activity.findViewById(R.id.tvTitleHome)));
        printTabs(activity.findViewById(R.id.tab_layout));
        printList("saved audio (listSaveAudio)", home.getPageFragment(VoicePagerAdapter.TAB_SAVED), R.id.listSaveAudio);
        printList("open audio (listAvaiableAudio)", home.getPageFragment(VoicePagerAdapter.TAB_FOLDER), R.id.listAvaiableAudio);
        System.out.println("screen: " + writeScreen(activity, new File(buildDir(), "start-screen.png")).getAbsolutePath());
    }

    private static void scanFolder(String folder) {
        if (folder == null || folder.isBlank()) {
            System.out.println("media store: no folder given (start.audio empty)");
            return;
        }
        // Keeps plain files whose extension RealAudio maps to a MIME type; listFiles gives null
        // when the path is not a readable directory, which turns into the exception below.
        File[] files = new File(folder).listFiles(f -> f.isFile() && RealAudio.mimeTypeOf(f.getName()) != null);
        if (files == null) throw new IllegalArgumentException("start.audio is not a folder: " + folder);
        // Sorting by path makes the insertion order, and so the _id values, the same on every run.
        Arrays.sort(files);
        System.out.println("media store: " + files.length + " audio file(s) from " + folder);
        for (File f : files) {
            // date_added is kept in seconds, so a modification time of 5999 ms is stored as 5.
            Host.addMediaFile(f, f.lastModified() / 1000);
            System.out.println("  " + f.getName() + "  duration=" + RealAudio.durationMillis(f) + " ms  size=" + f.length());
        }
    }

    /** Idles the main looper (the AsyncTask loading the lists runs on its own thread) until home is resumed. */
    private static HomeFragment awaitHome(MainActivity activity, long timeoutMillis) throws InterruptedException {
        // Polls rather than blocks: each pass idles the main looper so results posted from the
        // loading thread run, fails at once if any thread crashed, and sleeps 10 ms between passes
        // to give that thread time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (crash != null) throw new AssertionError("the app crashed on thread work before home showed", crash);
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            // Home counts as shown only when it is the fragment in main_container, resumed, and
            // both the saved and folder pages exist, since printList reads their views next.
            if (f instanceof HomeFragment && f.isResumed()
                    && ((HomeFragment) f).getPageFragment(VoicePagerAdapter.TAB_SAVED) != null
                    && ((HomeFragment) f).getPageFragment(VoicePagerAdapter.TAB_FOLDER) != null) {
                return (HomeFragment) f;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("home screen did not show within " + timeoutMillis + " ms");
            Thread.sleep(10);
        }
    }

    private static void printTabs(TabLayout tabs) {
        System.out.println("tabs (" + tabs.getTabCount() + "), selected: " + tabs.getSelectedTabPosition());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            View custom = tab.getCustomView();
            // A tab with a custom view holds its label in that view's text1, so the text is read
            // from there instead of from the tab itself.
            String shownText = custom == null ? String.valueOf(tab.getText()) : text(custom.findViewById(android.R.id.text1));
            System.out.println("  [" + i + "] text=\"" + shownText + "\" icon=" + iconName(tab.getIcon())
                    + (tab.isSelected() ? "  (selected)" : ""));
        }
    }

    private static String iconName(Drawable icon) {
        if (icon == null) return "none";
        try {
            // ShadowDrawable records the resource the drawable was loaded from; 0 or -1 means none
            // was recorded, and the drawable's class name is printed instead.
            int id = ((ShadowDrawable) Shadow.extract(icon)).getCreatedFromResId();
            if (id != 0 && id != -1) return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException ignored) {
            // no resource id recorded in this graphics mode
        }
        return icon.getClass().getSimpleName();
    }

    private static void printList(String label, Fragment page, int listId) {
        // The page, its view and the list may each be null, and any of them ends in the single
        // "not shown" line.
        View root = page == null ? null : page.getView();
        RecyclerView list = root == null ? null : root.findViewById(listId);
        if (list == null) {
            System.out.println(label + ": not shown");
            return;
        }
        // The row count comes from the adapter, while the loop below prints only the child views
        // the RecyclerView has laid out, so a long list prints fewer rows than it counts.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        View empty = root.findViewById(R.id.tv_no_file);
        System.out.println(label + ": " + count + " row(s)"
                + (empty != null && empty.getVisibility() == View.VISIBLE ? ", empty label \"" + text(empty) + "\"" : ""));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View section = row.findViewById(R.id.section_title);
            // Header rows carry section_title; other rows are printed as number, name and
            // duration.
            if (section != null) {
                System.out.println("  -- " + text(section) + " --");
            } else {
                System.out.println("  " + text(row.findViewById(R.id.tvNumberAudio)) + ". " + text(row.findViewById(R.id.tvNameAudio))
                        + "  |  " + text(row.findViewById(R.id.tvTimeAudio)));
            }
        }
    }

    private static String text(View v) {
        // instanceof is false for null, so a missing view prints as an empty string.
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    }

    /** The build folder (target, or pom's build.dir): the parent of the test classes folder. */
    private static File buildDir() throws Exception {
        URL self = AppStart.class.getClassLoader().getResource("host/AppStart.class");
        if (self != null && "file".equals(self.getProtocol())) {
            // The class file lies in host inside the test classes folder, so three parents up is
            // the build folder; when loaded from a jar the URL is not a file URL and the relative
            // target folder is used.
            return new File(self.toURI()).getParentFile().getParentFile().getParentFile();
        }
        return new File("target");
    }

    private static File writeScreen(MainActivity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is only nonzero once the activity
        // has been laid out; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile makes sure there is a parent to create even when the path is relative.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return out;
    }
}
