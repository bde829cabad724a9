/*
 * Drives Begin's launch against the in-process backend that AppRun sets up. Each test seeds the
 * server through post and the device through pref, then starts Begin. It follows the screens Begin
 * launches with next and checks the cached preferences, the dialogs shown or the server's state.
 * Services are built by hand where a test needs one running, and the flags AppRun writes after
 * each test stop their loops.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.android.volley.NetworkDispatcher;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.activities.Begin;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.activities.SignUp;
import com.cyvomex.sd.driver.activities.VersionApp;
import com.cyvomex.sd.driver.assisstent.GetDataTrip;
import com.cyvomex.sd.driver.assisstent.TempTrips;
import com.cyvomex.sd.driver.assisstent.UpDateIPAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppRun {

    @Test
    public void newDeviceGoesToSignUpAndStartsTheServices() {
        start(Begin.class);
        // getNextStartedService returns services in the order they were started, so these two
        // lines also require GetDataTrip to start before UpDateIPAddress.
        assertEquals(GetDataTrip.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpDateIPAddress.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SignUp signUp = next(SignUp.class);
        assertTrue(signUp.findViewById(R.id.Phone).isShown());
        assertEquals("Sign up", text(signUp, R.id.Registry));
        // A device with no registered phone ends up with "0" stored as its Phone.
        assertEquals("0", pref("Phone"));
    }

    @Test
    public void registeredDriverIsCachedWithItsPhotoAndTripTime() throws Exception {
        // Seeds the server: the phone is registered to this device, driver 1 is online, and one
        // order is timed and set to status 3.
        post("insertCustomers.php", "Phone", "912345678", "SerialNumber", "device-1");
        post("UpDateOnLineOffLine.php", "DriverID", "1", "Status", "onLine", "CarNumber", "0", "Table", "1");
        String order = backend.placeOrder(Collections.singletonMap("LatitudeBegin", "15.5"));
        post("UpDateTime.php", "OrderID", order, "DriverID", "1", "Time", "3");
        post("UpDateStatus.php", "OrderID", order, "DriverID", "1", "Status", "3", "Time", "0");
        // Waits just over two seconds after the status change; the later check expects
        // CounterTime2 to be at least 2.
        Thread.sleep(2100);
        signedIn("1", "912345678");
        // Clearing the cached photo first means the assertNotNull below proves that this launch
        // loaded it.
        TempTrips.proFileDriver = null;
        start(Begin.class);
        // next throws away intents for other screens while it waits, so SignUp has to be started
        // before MainActivity for both waits to pass.
        next(SignUp.class);
        assertEquals("Ahmed Ali", pref("DriverName"));
        assertEquals("Toyota Corolla", pref("carName"));
        assertEquals("KH 1234", pref("carNumber"));
        assertEquals("1", pref("CarNumber"));
        assertEquals("true", pref("Check"));
        assertEquals("ENCRYPT_KEY_PLACEHOLDER", pref("keyEncrypt"));
        assertEquals("0", pref("CounterTime1"));
        assertTrue(Integer.parseInt(pref("CounterTime2")) >= 2);
        assertEquals(pref("CounterTime2"), pref("CounterTime4"));
        assertNotNull(TempTrips.proFileDriver);
        next(MainActivity.class);
    }

    @Test
    public void otherVersionOpensVersionAppWhoseButtonOpensTheLink() {
        // A version name unlike the server's sends Begin to VersionApp, and handled makes the
        // update link resolvable, so the button's intent is started.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/driver/update")));
        start(Begin.class);
        VersionApp version = next(VersionApp.class);
        click(version, R.id.UpDate);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/driver/update", opened.getDataString());
    }

    @Test
    public void phoneRegisteredFromAnotherDeviceIsAskedAbout() throws Exception {
        // The phone is registered with device-2, while host gave this device the ANDROID_ID
        // device-1.
        post("insertCustomers.php", "Phone", "912345678", "SerialNumber", "device-2");
        signedIn("1", "912345678");
        start(Begin.class);
        waitFor("the dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals("This phone number can't be used on this device. Please contact the company.", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog signs the driver out by setting Flag to "false", and SignUp
        // follows.
        assertEquals("false", pref("Flag"));
        next(SignUp.class);
    }

    @Test
    public void noNetworkOrServerErrorOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Begin show "No connection" before it tries the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(Begin.class);
        AlertDialog offline = dialog("No connection");
        String server = ApiCall.ipAddress;
        // Nothing listens on port 1, so the retry fails and a new dialog replaces the first. The
        // wait below compares the dialogs by identity to detect this.
        ApiCall.ipAddress = "http://127.0.0.1:1/TaxiBackEnd/WaselDriver?action=";
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the error dialog", () -> dialog() != offline);
        dialog("No connection");
        // With the real address back, the second retry gets through to SignUp.
        ApiCall.ipAddress = server;
        press(AlertDialog.BUTTON_POSITIVE);
        next(SignUp.class);
    }

    @Test
    public void listenerSavesTheThreeKindsOfMessage() throws Exception {
        start(Begin.class);
        // create and startCommand run the service's start code on this thread; the test then talks
        // to it on port 8448.
        Robolectric.buildService(GetDataTrip.class).create().startCommand(0, 1);
        // Each pair is a message and the preference it must be saved under. The leading number
        // picks the preference, and the whole message is stored.
        String[][] kinds = {{"1;57;end", "EndTimeTrips"}, {"2;57;trip", "Trips"}, {"3;57;cancel", "CancelTripCustomer"}};
        for (String[] kind : kinds) {
            try (Socket socket = new Socket("127.0.0.1", 8448)) {
                // writeUTF sends a two-byte length followed by the text in modified UTF-8.
                new DataOutputStream(socket.getOutputStream()).writeUTF(kind[0]);
            }
            waitFor(kind[1], () -> pref(kind[1]).equals(kind[0]));
        }
        pref("StopLiseaner", "true");
        new Socket("127.0.0.1", 8448).close();
    }

    @Test
    public void changedPublicAddressReachesTheServer() {
        signedIn("1", "912345678");
        // AppRun's teardown leaves StopUpDateIP "true", so it is cleared before the service
        // starts. The stored address "0" cannot match the lookup's reply.
        pref("StopUpDateIP", "false");
        pref("IPAddress", "0");
        // Guards that the server does not already hold the address, so the later wait can only
        // pass through the service's update.
        assertNotEquals("127.0.0.1", backend.driver("1").get("ipAddress"));
        Robolectric.buildService(UpDateIPAddress.class).create().startCommand(0, 1);
        waitFor("the new address", () -> "127.0.0.1".equals(backend.driver("1").get("ipAddress")));
        assertEquals("127.0.0.1", pref("IPAddress"));
    }

    @Test
    public void unreadableReplyOffersRetryAndAPhotoThatDoesNotLoadIsLeftOut() throws Exception {
        signedIn("1", "912345678");
        // The photo reply is fetched before ipAddress is changed, because post sends to
        // ApiCall.ipAddress.
        String missingPhoto = replying(withMissingPhoto());
        // A reply of "[]" gives Begin no driver data, which shows the same "No connection" dialog
        // as a network failure.
        ApiCall.ipAddress = replying("[]");
        start(Begin.class);
        dialog("No connection");
        ApiCall.ipAddress = missingPhoto;
        TempTrips.proFileDriver = null;
        press(AlertDialog.BUTTON_POSITIVE);
        next(SignUp.class);
        // The photo address answers with nothing loadable, so no bitmap is cached and the launch
        // still reaches SignUp.
        assertNull(TempTrips.proFileDriver);
    }

    @Test
    public void launchesShareOneRequestQueue() {
        long before = dispatchers();
        for (int i = 0; i < 3; i++) {
            start(Begin.class);
            next(SignUp.class);
        }
        // Volley's default request queue starts four NetworkDispatcher threads. At most four new
        // ones across three launches means they share one queue.
        assertTrue(dispatchers() - before <= 4);
    }

    /**
     * Counts the live Volley dispatcher threads in this JVM.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }
}
