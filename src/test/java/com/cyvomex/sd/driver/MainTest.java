/*
 * Exercises MainActivity for a driver signed in through AppRun's stored preferences. Each test
 * writes its preferences, and sometimes server records, before building the screen, because the
 * screen reads them as it starts. The tests then feed GPS fixes through location() and tap views.
 * They wait on preferences, view texts, the map the fragment holds or the backend's records, with
 * AppRun idling the main looper so timers and replies run.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.cyvomex.sd.driver.activities.AccessTrip;
import com.cyvomex.sd.driver.activities.Account;
import com.cyvomex.sd.driver.activities.CallCompany;
import com.cyvomex.sd.driver.activities.Channel;
import com.cyvomex.sd.driver.activities.ListOrder;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.assisstent.TempTrips;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppRun {

    /**
     * The preferences have to be written before the activity is built, so signedIn comes first.
     */
    private MainActivity signedInMain() {
        signedIn("1", "912345678");
        return start(MainActivity.class);
    }

    @Test
    public void eachLocationMovesTheOneCarMarker() {
        MainActivity main = signedInMain();
        // After two fixes, only the last one is expected in the stored position and on the map.
        location(15.6, 32.6);
        location(15.61, 32.62);
        assertEquals("15.61", pref("Latitude"));
        assertEquals("32.62", pref("Longitude"));
        MarkerOptions marker = map(main).getMarkers().get(0);
        // A single marker after two fixes shows that the car marker is moved, not added again.
        assertEquals(1, map(main).getMarkers().size());
        assertEquals(15.61, marker.getPosition().latitude, 0);
        assertEquals(32.62, marker.getPosition().longitude, 0);
        // The car icon is drawn 48 pixels wide.
        assertEquals(48, marker.getIcon().getBitmap().getWidth());
    }

    @Test
    public void locationIsReportedEachSecond() {
        signedInMain();
        location(15.6, 32.6);
        // The first fix has to be reported before the second is given, so each position's report
        // is seen on its own.
        waitFor("a report", () -> backend.reports("1").contains("1;15.6;32.6"));
        location(15.7, 32.7);
        waitFor("the next report", () -> backend.reports("1").contains("1;15.7;32.7"));
    }

    @Test
    public void goesOnlineCountsTheTimeAndGoesOffline() {
        MainActivity main = signedInMain();
        goOnline(main);
        idle();
        assertEquals("true", pref("UpDateStatus"));
        assertTrue(main.findViewById(R.id.onLine).isShown());
        // The online time reads hours:minutes:seconds without zero padding; one second online
        // reads "0:0:1 onLine".
        waitFor("a second online", () -> text(main, R.id.onLineTime).equals("0:0:1 onLine"));
        // The onLine view takes the driver back offline, which the server then records.
        click(main, R.id.onLine);
        waitFor("offline", () -> backend.driver("1").get("online").equals("false"));
        idle();
        assertEquals("false", pref("UpDateStatus"));
        assertTrue(main.findViewById(R.id.offLine).isShown());
    }

    @Test
    public void onlineTimerCarriesSecondsAndMinutesAndResetsOnANewDay() {
        signedIn("1", "912345678");
        // Starts at 1 hour 59 minutes 58 seconds online. One tick shows 1:59:59, and the next
        // carries both seconds and minutes to 2:0:0.
        pref("UpDateStatus", "true");
        pref("timeOnLine1", "1");
        pref("timeOnLine2", "59");
        pref("timeOnLine3", "58");
        MainActivity main = start(MainActivity.class);
        waitFor("a second", () -> text(main, R.id.onLineTime).equals("1:59:59 onLine"));
        waitFor("the carry", () -> text(main, R.id.onLineTime).equals("2:0:0 onLine"));
        // Calendar.DATE is never 0, so the stored day no longer matches today. The next tick
        // treats it as a new day and clears the total and the timer.
        pref("DateOnLine", "0");
        pref("TotalOnLine", "40.5");
        waitFor("the new day", () -> pref("TotalOnLine").equals("0"));
        assertEquals("0", pref("timeOnLine1"));
        // "0 SDG " is the cleared total as the Total view shows it.
        assertEquals("0 SDG ", text(main, R.id.Total));
    }

    @Test
    public void zoomButtonsStayBetweenThirteenAndTwenty() {
        MainActivity main = signedInMain();
        // Six presses go past the top of the range, so the zoom must be clamped at 20. Nine
        // presses of Minus then have to stop at 13.
        for (int i = 0; i < 6; i++) {
            click(main, R.id.Plus2);
        }
        assertEquals(20, map(main).getCameraPosition().zoom, 0);
        for (int i = 0; i < 9; i++) {
            click(main, R.id.Minus2);
        }
        assertEquals(13, map(main).getCameraPosition().zoom, 0);
        location(15.6, 32.6);
        // zoomOnLocation3 centres the camera on the last fix, 15.6 here.
        click(main, R.id.zoomOnLocation3);
        assertEquals(15.6, map(main).getCameraPosition().target.latitude, 0);
    }

    @Test
    public void panelsFollowTheStoredState() throws Exception {
        signedIn("1", "912345678");
        // Caches the server's getDataDriver.php reply under getDataDriver, where the screen reads
        // the driver's data.
        pref("getDataDriver", post("getDataDriver.php", "DriverID", "1", "flag", "true", "SerialNumber", "device-1"));
        // With GPS off, the ShowMessageGPS panel shows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // ShowCancel "1" shows the cancelled-order text and hides messageactive; tapping
        // CancelCustomer sets it back to "0".
        pref("ShowCancel", "1");
        MainActivity main = start(MainActivity.class);
        assertTrue(main.findViewById(R.id.ShowMessageGPS).isShown());
        assertEquals("The customer cancelled this order.", text(main, R.id.textEndTime));
        assertFalse(main.findViewById(R.id.messageactive).isShown());
        click(main, R.id.CancelCustomer);
        assertEquals("0", pref("ShowCancel"));
        // ShowCancel "2" with Check "false" shows the expired-order text and messageactive, and
        // stops location updates through Location1.
        pref("ShowCancel", "2");
        pref("Check", "false");
        MainActivity expired = start(MainActivity.class);
        assertEquals("This order is no longer available.", text(expired, R.id.textEndTime));
        assertTrue(expired.findViewById(R.id.messageactive).isShown());
        assertEquals("stop", pref("Location1"));
    }

    @Test
    public void driverWithSeveralCarsChoosesThemFirst() throws Exception {
        // Driver 2's server record together with GoToChannel "true" sends the screen straight to
        // Channel.
        signedIn("2", "123456789");
        pref("getDataDriver", post("getDataDriver.php", "DriverID", "2", "flag", "true", "SerialNumber", "device-1"));
        pref("GoToChannel", "true");
        start(MainActivity.class);
        next(Channel.class);
    }

    @Test
    public void drawerShowsTheDriverAndOpensEachScreen() {
        // The drawer header is expected to show this cached bitmap, compared below.
        TempTrips.proFileDriver = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        signedIn("1", "912345678");
        String[][] cached = {{"DriverName", "Ahmed Ali"}, {"ImageProFile", "http://photo"}, {"carColor", "White"},
                {"carName", "Toyota Corolla"}, {"carNumber", "KH 1234"}};
        for (String[] value : cached) {
            pref(value[0], value[1]);
        }
        Class<?>[] screens = {ListOrder.class, Account.class, Channel.class, CallCompany.class};
        int[] items = {R.id.ListOrder, R.id.Account, R.id.Channel, R.id.Call};
        for (int i = 0; i < items.length; i++) {
            // A new screen is built for each item because each tap leaves the current one; every
            // tap must also set Location1 to "stop".
            MainActivity main = start(MainActivity.class);
            assertEquals("Ahmed Ali", text(main, R.id.CustName));
            // The stored phone is shown with +249 in front.
            assertEquals("+249912345678", text(main, R.id.CustPhone));
            assertEquals("White - Toyota Corolla", text(main, R.id.DataCars));
            assertEquals(TempTrips.proFileDriver, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile)).getDrawable()).getBitmap());
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals("stop", pref("Location1"));
        }
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.Exit).performClick();
        // The exit dialog is a support AlertDialog, which ShadowAlertDialog does not track, so
        // ShadowDialog is read instead of using dialog().
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming exit signs the driver out and finishes the screen.
        assertEquals("false", pref("Flag"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void orderAlreadyHandledIsNotOfferedAgain() throws Exception {
        signedIn("1", "912345678");
        pref("UpDateStatus", "true");
        // tempOrder "100" marks order 100 as handled. The assertion below proves that the newly
        // placed order gets that id.
        pref("tempOrder", "100");
        post("UpDateOnLineOffLine.php", "DriverID", "1", "Status", "onLine", "CarNumber", "0", "Table", "1");
        start(MainActivity.class);
        assertEquals("100", backend.placeOrder(Collections.singletonMap("LatitudeBegin", "15.5")));
        waitFor("the offer", () -> pref("OrderID").equals("100"));
        // The pause gives the screen time to open an offer screen; none may be started.
        Thread.sleep(500);
        idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reportThatGetsNoReplyGivesWayToTheNext() {
        signedInMain();
        location(15.6, 32.6);
        waitFor("a report", () -> backend.reports("1").contains("1;15.6;32.6"));
        // The server takes the connection but answers nothing while this lock is held.
        synchronized (backend) {
            // UpDateLocation1 is "false" while a report is in flight and "true" once it ends. The
            // lock is held throughout, so the report can only end by being given up.
            waitFor("a report under way", () -> pref("UpDateLocation1").equals("false"));
            waitFor("the report given up", () -> pref("UpDateLocation1").equals("true"));
        }
    }

    @Test
    public void pollWithoutAPositionRetriesCalmlyThenGetsTheOffer() throws InterruptedException {
        signedIn("1", "912345678");
        // An empty Latitude leaves the screen with no position to send when it polls.
        pref("Latitude", "");
        MainActivity main = start(MainActivity.class);
        long before = threadsStarted();
        goOnline(main);
        waitFor("the poll", () -> pref("UpDateStatus").equals("true"));
        Thread.sleep(2500);
        // Two and a half seconds of polling without a position must start fewer than 50 threads.
        assertTrue(threadsStarted() - before < 50);
        // Once a fix arrives, the poll can go through and the placed order opens AccessTrip.
        location(15.5, 32.5);
        backend.placeOrder(Collections.singletonMap("CustomerName", "Huda"));
        next(AccessTrip.class);
    }

    @Test
    public void exitStopsTheOnlineTimeAndAFinishedScreenTakesNoPositions() throws InterruptedException {
        // The controller is kept so the same screen can later be paused, stopped and destroyed.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        signedIn("1", "912345678");
        MainActivity main = screen.setup().get();
        goOnline(main);
        waitFor("a second online", () -> !pref("timeOnLine3").equals("0"));
        main.findViewById(R.id.Exit).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(1500);
        idle();
        // After exit, the seconds counter must not move over the next two seconds.
        String counted = pref("timeOnLine3");
        Thread.sleep(2000);
        idle();
        assertEquals(counted, pref("timeOnLine3"));
        location(15.6, 32.6);
        // A fix given after the screen is destroyed must leave the stored latitude at the previous
        // fix's 15.6.
        screen.pause().stop().destroy();
        location(15.7, 32.7);
        assertEquals("15.6", pref("Latitude"));
    }
}
