package com.cyvomex.sd.driver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The host's part of a run: stubs/backend in-process and the app's five addresses pointed at it,
 * location permission, ANDROID_ID, a running task, GPS; then the app's screens followed as it
 * starts them, with the main looper idled while replies arrive.
 */
public abstract class AppRun {
    public static final int HTTP_PORT = 18443;
    protected static Backend backend;
    protected Application app;
    protected final AtomicInteger answered = new AtomicInteger();
    private final List<HttpServer> replying = new ArrayList<>();

    @Before
    public void host() throws Exception {
        if (backend == null) {
            backend = Backend.start(HTTP_PORT, 8446);
        }
        backend.reset();
        String server = "http://127.0.0.1:" + HTTP_PORT;
        ApiCall.IP = "127.0.0.1";
        ApiCall.ipAddress = server + "/TaxiBackEnd/WaselDriver?action=";
        ApiCall.smsAddress = server + "/BulkSMS/webacc.aspx";
        ApiCall.directionsAddress = server + "/maps/api/directions/json";
        ApiCall.ipLookupAddress = server + "/ip";
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * A server that answers every request with this text (an empty text with 404 Not Found), for
     * replies the backend never gives; returns the address to put in ApiCall.ipAddress. It counts
     * the requests in answered.
     */
    public String replying(String text) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            answered.incrementAndGet();
            byte[] reply = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(text.isEmpty() ? 404 : 200, text.isEmpty() ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        replying.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?action=";
    }

    /** Ends the app's timers and listeners, which read these flags each second. */
    @After
    public void stopTimers() {
        for (HttpServer server : replying) {
            server.stop(0);
        }
        for (String key : new String[]{"Location1", "Location2", "Location3", "Location4"}) {
            pref(key, "stop");
        }
        for (String key : new String[]{"startWatingTimer", "StopLiseaner", "StopUpDateIP", "cancelTimer1", "cancelTimer2"}) {
            pref(key, "true");
        }
    }

    public String pref(String key) {
        return app.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "");
    }

    public void pref(String key, String value) {
        app.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** A signed-in driver as ConfirmCode and LoadingDataDriver leave one, on MainActivity's page. */
    public void signedIn(String driverId, String phone) {
        String[][] values = {{"Flag", "true"}, {"DriverID", driverId}, {"Phone", phone}, {"LoadingDataDriver", "true"},
                {"Forbidden", "false"}, {"Page", "0"}, {"PhoneNumber", "1"}, {"Check", "true"}, {"GoToChannel", "false"},
                {"keyEncrypt", "ENCRYPT_KEY_PLACEHOLDER"}, {"keyDecrypt", "DECRYPT_KEY_PLACEHOLDER"},
                {"Latitude", "15.5"}, {"Longitude", "32.5"}, {"tempOrder", "0"}, {"ShowCancel", "0"}, {"UpDateImage", "true"},
                {"startThread1", "true"}, {"TotalOnLine", "0"}, {"CounterTrips", "0"},
                {"DateOnLine", String.valueOf(Calendar.getInstance().get(Calendar.DATE))},
                {"timeOnLine1", "0"}, {"timeOnLine2", "0"}, {"timeOnLine3", "0"}};
        for (String[] v : values) {
            pref(v[0], v[1]);
        }
    }

    /** A call to the backend's HTTP API as the app makes it, for what earlier sessions left there. */
    public static String post(String action, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiCall.ipAddress + action).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Driver 1's getDataDriver.php reply with a photo address the backend does not serve. */
    public static String withMissingPhoto() throws IOException {
        return post("getDataDriver.php", "DriverID", "1", "flag", "true", "SerialNumber", "device-1")
                .replaceAll("\"ImageProFile\":\"[^\"]*\"", "\"ImageProFile\":\"http://127.0.0.1:" + HTTP_PORT + "/photos/missing\"");
    }

    /** Another app on the phone that handles this intent (a dialer, a browser, a camera). */
    public void handled(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A finished trip of driver 1, as the app's calls leave one on the server. */
    public static void finishedTrip(String from, String customer) throws IOException {
        post("UpDateOnLineOffLine.php", "DriverID", "1", "Status", "onLine", "CarNumber", "0", "Table", "1");
        Map<String, String> order = new HashMap<>();
        order.put("LatitudeBegin", "15.5");
        order.put("LongitudeBegin", "32.5");
        order.put("LocationNameBegin", from);
        order.put("CustomerName", customer);
        String id = backend.placeOrder(order);
        post("UpDateTime.php", "OrderID", id, "DriverID", "1", "Time", "3");
        for (String status : new String[]{"3", "4", "5"}) {
            post("UpDateStatus.php", "OrderID", id, "DriverID", "1", "Status", status, "Time", "0");
        }
    }

    public <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits for the app to start the given screen, then opens it as the system would. */
    public <T extends Activity> T next(Class<T> screen) {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
            if (intent != null) {
                seen.add(String.valueOf(intent));
            }
            if (System.currentTimeMillis() > end) {
                fail(screen.getSimpleName() + " was not started; started: " + seen);
            }
        }
    }

    /** Taps offLine on MainActivity and waits until the server has driver 1 online. */
    public void goOnline(MainActivity main) {
        click(main, R.id.offLine);
        waitFor("online", () -> backend.driver("1").get("online").equals("true"));
    }

    /** Threads started so far in this JVM; a retry loop with no pause starts thousands. */
    public static long threadsStarted() {
        return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
    }

    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix five seconds after the last, the interval the screens ask for. */
    public void location(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The map the screen's map fragment holds, as the stand-in keeps it. */
    public static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue("clickable " + view, view.isShown());
        view.performClick();
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits until a dialog with this title shows. */
    public AlertDialog dialog(String title) {
        waitFor("the dialog " + title, () -> dialog() != null && dialog().isShowing()
                && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    /** Presses a button of the latest dialog, e.g. AlertDialog.BUTTON_POSITIVE. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The texts of the shown views of a screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
