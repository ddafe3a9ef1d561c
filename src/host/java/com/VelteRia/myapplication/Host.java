package com.VelteRia.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Android host of the start command: Robolectric stands in for Android. It starts MainActivity
 * through its lifecycle and then takes, one a line, what the page would send:
 * "COMMAND&arg&..." (a navigation to app&Block&COMMAND&arg&...), "Android.METHOD [arg]" (the
 * page's JavaScript object), "wait N" (N seconds of the app's clock), "restart" (the user closes
 * the app and opens it again) or "download URL" (the page opened a link to that file). After each
 * it prints what the app did: js:, page:, toast:, intent:, print:, printer:, download:, speak:,
 * notification: lines.
 * Devices: Bluetooth is on with one paired printer, "BlueTooth Printer"; the app's permissions are
 * granted; the SD card is mounted; a scanner app is installed. "gps LAT LON" delivers a location
 * fix, "scan TEXT" answers the scanner the app started and "pick FILE" the image picker.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    ActivityController<MainActivity> controller;
    private String server;
    private int toastsSeen = 0, downloadsSeen = 0, spokenSeen = 0;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private Intent lastScan, lastPick;
    private final Set<Thread> ignored = new HashSet<>();

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.server", args[0]);
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        start(System.getProperty("host.server")).forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.trim().isEmpty()) send(line.trim()).forEach(System.out::println);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    public MainActivity app() {
        return controller.get();
    }

    /** Starts the app; server, when given, is its default server address. */
    public List<String> start(String server) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new app process: FileProvider's paths are found anew for this run's storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BlueTooth Printer");
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.isDefault = true;
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        this.server = server;
        open();
        settle();
        return drain();
    }

    /** Opens the app from the launcher: a new MainActivity through create, start and resume. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (server != null) app().deftServer = server;
        spokenSeen = 0;
    }

    /** Hands the app one line of what the page would send and returns what it did. */
    public List<String> send(String line) throws Exception {
        String[] words = line.split(" ");
        if (line.startsWith("gps ")) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(words[1]));
            fix.setLongitude(Double.parseDouble(words[2]));
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        } else if (line.startsWith("scan ")) {
            shadowOf(app()).receiveResult(lastScan, Activity.RESULT_OK, new Intent()
                    .putExtra("SCAN_RESULT", line.substring(5)).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        } else if (line.startsWith("pick ")) {
            shadowOf(app()).receiveResult(lastPick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(line.substring(5)))));
        } else if (line.startsWith("wait ")) {
            for (int s = Integer.parseInt(line.substring(5).trim()); s > 0; s--) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle();
            }
        } else if (line.equals("restart")) {
            controller.pause().stop().destroy();
            open();
        } else if (line.startsWith("download ")) {
            // as Android's WebView hands a link to a file to the DownloadListener; the length is unknown
            String url = line.substring(9);
            shadowOf(app().web).getDownloadListener().onDownloadStart(url, app().web.getSettings().getUserAgentString(),
                    "", URLConnection.guessContentTypeFromName(url), -1);
            settle();
            List<String> out = drain();
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadsSeen - 1));
            settle();
            out.addAll(drain());
            return out;
        } else if (line.startsWith("Android.")) {
            String[] call = line.substring(8).split(" ", 2);
            Object android = shadowOf(app().web).getJavascriptInterface("Android");
            Object back = null;
            for (Method m : android.getClass().getMethods()) {
                if (m.getName().equals(call[0]) && m.getParameterCount() == call.length - 1) {
                    back = call.length == 1 ? m.invoke(android) : m.invoke(android, call[1]);
                }
            }
            settle();
            List<String> out = drain();
            if (back != null) out.add(0, "return: " + back);
            return out;
        } else {
            shadowOf(app().web).getWebViewClient()
                    .shouldOverrideUrlLoading(app().web, "app&Block&" + line.replace(" ", "%20"));
        }
        settle();
        return drain();
    }

    /** Runs the main looper and waits for the app's own threads until neither has work left. */
    void settle() {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (app().printer.workerThread != null) ignored.add(app().printer.workerThread);
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && t.getName().matches("Thread-\\d+") && !ignored.contains(t)) busy = true;
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** What the app did since the last call, one item a line. */
    List<String> drain() {
        List<String> out = new ArrayList<>();
        synchronized (RecordingWebView.log) {
            out.addAll(RecordingWebView.log);
            RecordingWebView.log.clear();
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.add("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("com.google.zxing.client.android.SCAN".equals(i.getAction())) lastScan = i;
            Intent chosen = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (chosen != null && Intent.ACTION_GET_CONTENT.equals(chosen.getAction())) lastPick = i;
            out.add("intent: " + i.getAction() + ", " + i.getData() + ", " + i.getType() + ", " + extras(i.getExtras()));
        }
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        while (downloadsSeen < shadowOf(downloads).getRequestCount()) {
            DownloadManager.Request r = shadowOf(downloads).getRequest(downloadsSeen++);
            out.add("download: " + shadowOf(r).getUri() + " -> " + shadowOf(r).getDestination());
        }
        List<String> spoken = shadowOf(app().textToSpeech).getSpokenTextList();
        for (; spokenSeen < spoken.size(); spokenSeen++) out.add("speak: " + spoken.get(spokenSeen));
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.add(n)) {
                out.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ", "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        synchronized (PrintJobs.started) {
            for (String job : PrintJobs.started) out.add("print: " + job);
            PrintJobs.started.clear();
        }
        byte[] bytes;
        synchronized (PrinterSocket.received) {
            bytes = PrinterSocket.received.toByteArray();
            PrinterSocket.received.reset();
        }
        out.addAll(printed(bytes));
        return out;
    }

    /** The printer's bytes, a line each up to a line feed: text as text, other bytes as \xNN. */
    static List<String> printed(byte[] bytes) {
        List<String> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b != '\n') text.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("\\x%02x", b));
            if (b == '\n' || i == bytes.length - 1) {
                out.add("printer: " + text);
                text.setLength(0);
            }
        }
        return out;
    }

    private static String extras(Bundle b) {
        if (b == null) return "{}";
        List<String> kv = new ArrayList<>();
        for (String k : b.keySet()) {
            Object v = b.get(k);
            kv.add(k + "=" + (v instanceof Object[] ? Arrays.toString((Object[]) v) : v));
        }
        return "{" + String.join(", ", kv) + "}";
    }
}
