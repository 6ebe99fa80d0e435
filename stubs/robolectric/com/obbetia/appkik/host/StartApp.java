/*
 * The host's part of the README's start command, not a test (surefire's default patterns do not
 * match its name). Under Robolectric it plays a device with a few installed applications, launches
 * MainActivity as the launcher does, starts what the app asks the system to start and runs the
 * loopers (Device). It prints the visible text of each screen the app shows and writes a PNG of
 * each under target/screens/.
 */
package com.obbetia.appkik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.ui.FirstUseActivity;
import com.obbetia.appkik.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File SCREENS = new File("target/screens");

    private Bitmap mFirstUse;
    private String mFirstUseText = "";
    private View mFirstUseView;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 3500000);
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 12000000);
        Device.install("com.example.camera", "Camera", "1.4", 0xFF9E9E9E,
                ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 2000000);
        Device.install("com.example.notes", "Notes", "3.2", 0xFFFBBC05, 0,
                PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 800000);
        Device.install("com.example.weather", "Weather", "1.0", 0xFF00ACC1,
                ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_AUTO, 1500000);
        Device.install("com.example.chess", "Chess", "1.2", 0xFF8D6E63, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 5000000);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Arrays.asList(process("com.example.mail", 400), process("com.example.maps", 100),
                        process("com.example.notes", 400)));
        // 1 GB of phone storage, nearly full, and a 4 GB SD card
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 20000, 20000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 800000, 800000);
        SCREENS.mkdirs();
        quietBroadcastLog();

        System.out.println("== The launcher starts AppKik for the first time");
        Device.paceScan(300);
        Activity main = Device.launch(top -> {
            // The first-use screen as it stands last, before the main window replaces it
            if (top instanceof FirstUseActivity && !top.isFinishing()) {
                String text = texts(top.getWindow().getDecorView()) + ((ProgressBar) top
                        .findViewById(R.id.first_progress)).getProgress();
                // The text always ends with a progress number and so is never empty, which means
                // the first visible state always differs from the initial "" and is drawn; an
                // unchanged screen is not drawn again.
                if (!text.equals(mFirstUseText)) {
                    mFirstUseText = text;
                    mFirstUse = draw(top.getWindow().getDecorView());
                    mFirstUseView = top.getWindow().getDecorView();
                }
            }
        });
        write("1_first_use", mFirstUse, texts(mFirstUseView));
        show("2_main_window", main);

        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_item);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("== The user touches the tab \"" + ((TextView) tabs.getChildAt(i)).getText() + "\"");
            tabs.getChildAt(i).performClick();
            Device.follow(main, null);
            // The file names count on from 3, so the tab at i = 0 gives "3_tab0" and the tab at i
            // = 1 gives "4_tab1".
            show((3 + i) + "_tab" + i, main);
        }

        System.out.println("== The user presses the SEARCH key");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        Device.follow(main, null);
        show("6_search", main);

        System.out.println("== The user touches the low-storage notification");
        Device.deliver(main, new Intent(app, MainActivity.class)
                .putExtra("com.obbetia.appkik.param_low_memory", true));
        show("7_low_storage", main);
    }

    /** Robolectric writes a line on stderr for each broadcast: those lines are left out. */
    private static void quietBroadcastLog() {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder mLine = new StringBuilder();

            @Override
            public void write(int a_Byte) {
                if (a_Byte != '\n') {
                    mLine.append((char) a_Byte);
                } else {
                    if (!mLine.toString().startsWith("Intent = ")) {
                        err.println(mLine);
                    }
                    mLine.setLength(0);
                }
            }
        }, true));
    }

    private static RunningAppProcessInfo process(String a_Package, int a_Importance) {
        // Masking the hash with 0xFFFF keeps the pid between 0 and 65535, so two packages can get
        // the same pid.
        RunningAppProcessInfo info = new RunningAppProcessInfo(a_Package, a_Package.hashCode() & 0xFFFF,
                new String[] {a_Package});
        info.importance = a_Importance;
        return info;
    }

    private static void show(String a_Name, Activity a_Activity) throws Exception {
        View decor = a_Activity.getWindow().getDecorView();
        write(a_Name, draw(decor), texts(decor));
    }

    private static void write(String a_Name, Bitmap a_Screen, String a_Text) throws Exception {
        File file = new File(SCREENS, a_Name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            a_Screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + file + "\n" + a_Text);
    }

    private static Bitmap draw(View a_Decor) {
        Bitmap bitmap = Bitmap.createBitmap(a_Decor.getWidth(), a_Decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        a_Decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts shown, one a line, in the order of the view tree. */
    private static String texts(View a_Root) {
        List<String> lines = new ArrayList<>();
        collect(a_Root, lines);
        return String.join("\n", lines);
    }

    private static void collect(View a_View, List<String> a_Lines) {
        // isShown is false when the view or any of its ancestors is hidden, so a hidden subtree is
        // skipped as a whole.
        if (!a_View.isShown()) {
            return;
        }
        if (a_View instanceof TextView && ((TextView) a_View).getText().length() > 0) {
            a_Lines.add("   " + ((TextView) a_View).getText());
        } else if (a_View instanceof EditText && a_View.isFocused()) {
            a_Lines.add("   [an empty text field, with the cursor]");
        }
        if (a_View.getId() == R.id.child_screen) {
            // Only the window on top is seen: a child screen covers the tab's screen
            ViewGroup frame = (ViewGroup) a_View;
            collect(frame.getChildAt(frame.getChildCount() - 1), a_Lines);
        } else if (a_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
                collect(((ViewGroup) a_View).getChildAt(i), a_Lines);
            }
        }
    }
}
