/*
 * Stand-in for the device: Robolectric hosts MainActivity here, and this class does the device's
 * part around it. It starts the portal stand-in, keeps the main looper in step with real time and
 * reaches the app only through its views, menu, lifecycle, the launcher, rotation and the system's
 * network broadcast.
 * main() is the start command: it reads the lines that README.md lists from standard input and
 * prints what the screen shows after each.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elneren.common.controller.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** The port that EQPortalBaseURL names. */
    public static final int PORT = 18080;

    private static final long STEP_MILLIS = 20;

    private static Portal portal;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** The portal stand-in, started once in this JVM. */
    public static Portal portal() {
        try {
            if (portal == null) {
                portal = new Portal(PORT, new File("stubs/accounts.json"));
                portal.start();
            }
            return portal;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts MainActivity, with the network up, against the stand-in's accounts as the file has them. */
    public Device start() throws IOException {
        portal().reset();
        network(true);
        return launch();
    }

    /** As the launcher icon does: the running MainActivity ends, and a new one starts with what the app has stored. */
    public Device launch() {
        if (controller != null) {
            controller.close();
        }
        // The window is shown before onResume sends the first request: on a device its first frame, in
        // which the action bar makes its menu, comes long before the portal's reply.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().resume()
                .topActivityResumed(true);
        activity = controller.get();
        idle(200);
        return this;
    }

    /** A rotation: the system recreates MainActivity and hands the new one what the old one saved. */
    public void rotate() {
        controller.recreate().visible();
        activity = controller.get();
        idle(200);
    }

    /** Runs the main looper for this many milliseconds of real time. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when it still doesn't after maxMillis. */
    public boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The network as the system reports it, with its (sticky) broadcast. */
    public void network(boolean up) {
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The dialogs shown, the topmost (newest) first; a restored dialog is shown twice, and listed once.
     * As on a device, the windows of a destroyed activity are gone.
     */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            boolean destroyed = dialog.getOwnerActivity() != null && dialog.getOwnerActivity().isDestroyed();
            if (dialog.isShowing() && !destroyed && !dialogs.contains(dialog)) {
                dialogs.add(0, dialog);
            }
        }
        return dialogs;
    }

    /** The windows shown: dialogs first, the topmost first, then the activity. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        windows.add(activity.getWindow().getDecorView());
        return windows;
    }

    /** The shown views with this id name, dialogs first. */
    public List<View> views(String idName) {
        List<View> found = new ArrayList<>();
        for (View window : windows()) {
            collect(window, idName, found);
        }
        return found;
    }

    private void collect(View view, String idName, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (idName.equals(idName(view))) {
            found.add(view);
        }
        for (View child : children(view)) {
            collect(child, idName, found);
        }
    }

    /** The children that a user sees: of the activity's content, only the topmost (an overlay hides the rest). */
    private static List<View> children(View view) {
        List<View> children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int first = view.getId() == android.R.id.content ? group.getChildCount() - 1 : 0;
            for (int i = Math.max(first, 0); i < group.getChildCount(); i++) {
                children.add(group.getChildAt(i));
            }
        }
        return children;
    }

    private String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : activity.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public View view(String idName, int n) {
        List<View> found = views(idName);
        if (found.size() <= n) {
            throw new IllegalStateException("no shown view " + idName + " " + n);
        }
        return found.get(n);
    }

    public String text(String idName, int n) {
        return ((TextView) view(idName, n)).getText().toString();
    }

    /** A shown view that takes input: as on a device, only the topmost window does. */
    private View input(String idName, int n) {
        View view = view(idName, n);
        if (view.getRootView() != windows().get(0)) {
            throw new IllegalStateException(idName + " is covered by a dialog");
        }
        return view;
    }

    /** A tap: a disabled or unclickable view takes none. */
    public void click(String idName, int n) {
        View view = input(idName, n);
        if (view.isEnabled() && view.isClickable()) {
            view.performClick();
        }
        idle(100);
    }

    public void type(String idName, String text) {
        ((TextView) input(idName, 0)).setText(text);
        idle(50);
    }

    /** An options menu item by id name, or the action bar's home button. */
    public void menu(String idName) {
        if (!dialogs().isEmpty()) {
            throw new IllegalStateException("the menu is covered by a dialog");
        }
        int id = idName.equals("home") ? android.R.id.home : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        shadowOf(activity).clickMenuItem(id);
        idle(100);
    }

    /** The back key goes to the topmost window. */
    public void back() {
        List<Dialog> dialogs = dialogs();
        if (dialogs.isEmpty()) {
            activity.onBackPressed();
        } else {
            dialogs.get(0).onBackPressed();
        }
        idle(100);
    }

    public void date(int year, int month, int day) {
        ((DatePicker) input("datePicker", 0)).updateDate(year, month - 1, day);
        idle(50);
    }

    public void time(int hour, int minute) {
        TimePicker timePicker = (TimePicker) input("timePicker", 0);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        idle(50);
    }

    /** What the screen shows: each shown view's id name and text, and whether the app is finishing. */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        for (View window : windows()) {
            describe(window, screen);
            screen.append("--\n");
        }
        return activity.isFinishing() ? screen + "(finished)\n" : screen.toString();
    }

    private void describe(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        String idName = idName(view);
        if (idName != null && (view instanceof TextView || view instanceof ImageView || view instanceof WebView)) {
            screen.append(idName);
            if (view instanceof TextView) {
                screen.append(": ").append(((TextView) view).getText());
                if (((TextView) view).getError() != null) {
                    screen.append(" (error: ").append(((TextView) view).getError()).append(')');
                }
            }
            if (view instanceof WebView) {
                screen.append(": ").append(page((WebView) view));
            }
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                screen.append(" [x]");
            }
            screen.append(view.isSelected() ? " (selected)\n" : "\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        for (View child : children(view)) {
            describe(child, screen);
        }
    }

    /** The text of the page that a web view loaded, as it shows it. */
    private static String page(WebView webView) {
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        return loaded == null ? "" : Html.fromHtml(loaded.data, Html.FROM_HTML_MODE_COMPACT).toString().trim().replaceAll("\\s+", " ");
    }

    /** A PNG of the activity with the shown dialogs below it. */
    public void shot(String file) throws IOException {
        List<View> windows = windows();
        int width = 0;
        int height = 0;
        for (View window : windows) {
            width = Math.max(width, window.getWidth());
            height += window.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = windows.size() - 1; i >= 0; i--) {
            windows.get(i).draw(canvas);
            canvas.translate(0, windows.get(i).getHeight());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The start command's session: one line of input, one screen of output. */
    @Test
    public void terminal() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                // end of input
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        start();
        System.out.print(screen());
        while (true) {
            String line = lines.poll(STEP_MILLIS, TimeUnit.MILLISECONDS);
            if (line == null) {
                step();
                continue;
            }
            String[] word = line.trim().split("\\s+", 3);
            if (word[0].equals("quit")) {
                return;
            }
            try {
                command(word);
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
            System.out.println("> " + line);
            System.out.print(screen());
            for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); started != null;
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                System.out.println("started: " + started.getAction() + " " + started.getDataString());
            }
        }
    }

    private void command(String[] word) throws IOException {
        switch (word[0]) {
            case "type": type(word[1], word.length > 2 ? word[2] : ""); break;
            case "click": click(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 0); break;
            case "menu": menu(word[1]); break;
            case "back": back(); break;
            case "date": String[] d = word[1].split("-"); date(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])); break;
            case "time": String[] t = word[1].split(":"); time(Integer.parseInt(t[0]), Integer.parseInt(t[1])); break;
            case "wait": idle((long) (Double.parseDouble(word[1]) * 1000)); break;
            case "pause": controller.pause(); idle(100); break;
            case "resume": controller.resume(); idle(100); break;
            case "launch": launch(); break;
            case "rotate": rotate(); break;
            case "restart":
                if (word.length < 2 || !word[1].equals("portal")) {
                    throw new IllegalArgumentException("only the portal restarts");
                }
                portal().reset();
                break;
            case "offline": network(false); idle(100); break;
            case "online": network(true); idle(100); break;
            case "shot": shot(word[1]); break;
            default: throw new IllegalArgumentException("unknown command " + word[0]);
        }
    }

    public static void main(String[] args) {
        JUnitCore.runClasses(Device.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }
}
