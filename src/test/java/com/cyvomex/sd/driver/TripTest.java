/*
 * Robolectric tests of a trip from offer to payment and of every way it can stop: rejection,
 * expiry, cancellation by customer or driver, failed replies and unreadable data. place puts an
 * order with fixed pickup and destination on the backend. onTrip sets up driver 1 with that order
 * at a chosen status and saves the order JSON and id in the preferences the later screens read, so
 * each screen can be started on its own. Locations fed through location become numbered reports on
 * the backend, which reported waits for before the next step.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.activities.AccessCustomer;
import com.cyvomex.sd.driver.activities.AccessTime;
import com.cyvomex.sd.driver.activities.AccessTrip;
import com.cyvomex.sd.driver.activities.BeginTrip;
import com.cyvomex.sd.driver.activities.EndTrip;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.activities.PaymentTrip;
import com.cyvomex.sd.driver.assisstent.EndTime;
import com.cyvomex.sd.driver.assisstent.WatingAccessTime;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppRun {

    /**
     * The pickup is at 15.51, 32.51 and the destination at 15.6, 32.6. The return value is the
     * order id the backend gives.
     */
    private static String place(String customer) {
        Map<String, String> order = new HashMap<>();
        order.put("LatitudeBegin", "15.51");
        order.put("LongitudeBegin", "32.51");
        order.put("LatitudeEnd", "15.6");
        order.put("LongitudeEnd", "32.6");
        order.put("LocationNameBegin", "Souq Arabi");
        order.put("LocationNameEnd", "Airport");
        order.put("CustomerName", customer);
        order.put("Phone", "911000000");
        return backend.placeOrder(order);
    }

    /** Driver 1 with an order at the given stage (timed, arrived, started), as the earlier screens leave it. */
    private String onTrip(String... statuses) throws IOException {
        // The driver goes online in table 1 with car 0 so that the order placed next goes to
        // driver 1.
        signedIn("1", "912345678");
        post("UpDateOnLineOffLine.php", "DriverID", "1", "Status", "onLine", "CarNumber", "0", "Table", "1");
        String id = place("Huda");
        // This accepts the order with 3 minutes as the arrival time, the step AccessTime does.
        post("UpDateTime.php", "OrderID", id, "DriverID", "1", "Time", "3");
        for (String status : statuses) {
            // Each status is applied in the given order. onTrip("3") leaves the order at arrived,
            // as the waiting-cancel test checks.
            post("UpDateStatus.php", "OrderID", id, "DriverID", "1", "Status", status, "Time", "0");
        }
        // The screens read the order from the ListOrder preference, not from the backend, so it is
        // stored here as getDataOrder.php returns it.
        pref("ListOrder", post("getDataOrder.php", "OrderID", id));
        pref("OrderID", id);
        return id;
    }

    /** Driver 1 online on MainActivity at 15.5, 32.5. */
    private void online() {
        signedIn("1", "912345678");
        MainActivity main = start(MainActivity.class);
        location(15.5, 32.5);
        goOnline(main);
    }

    private void reported(String report) {
        waitFor("report " + report, () -> backend.reports("1").contains(report));
    }

    @Test
    public void offerToPaymentAddsTheTripToTheDay() {
        online();
        // The leading field of the reports runs 1, 2, 3, 4 across the online, heading, waiting and
        // on-trip stages of this test.
        reported("1;15.5;32.5");
        String id = place("Huda");
        AccessTrip offer = next(AccessTrip.class);
        assertEquals("Huda", text(offer, R.id.CustomerName));
        assertEquals("Airport", text(offer, R.id.LocationNameEnd));
        click(offer, R.id.AccessOk);
        AccessTime time = next(AccessTime.class);
        waitFor("the minutes", () -> time.findViewById(R.id.OnClick) != null);
        click(time, R.id.OnClick);
        AccessCustomer heading = next(AccessCustomer.class);
        location(15.505, 32.505);
        reported("2;15.505;32.505");
        click(heading, R.id.AccessOk);
        BeginTrip waiting = next(BeginTrip.class);
        // Reaching BeginTrip starts the WatingAccessTime service, and starting the trip starts
        // EndTime.
        assertEquals(WatingAccessTime.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        location(15.51, 32.51);
        reported("3;15.51;32.51");
        click(waiting, R.id.Start);
        EndTrip trip = next(EndTrip.class);
        assertEquals(EndTime.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The stop at 15.55, 32.55 gives the distance a point between pickup and destination. The
        // total from 15.51, 32.51 comes to about 13.8 km, above the 13000 checked below.
        location(15.55, 32.55);
        location(15.6, 32.6);
        reported("4;15.6;32.6");
        int metres = Integer.parseInt(pref("Distance"));
        assertTrue(metres > 13000);
        click(trip, R.id.End);
        PaymentTrip payment = next(PaymentTrip.class);
        // The fare is 5 plus 20 per kilometre. For 13800 m that is 5 + 276 = 281.0, formatted with
        // Locale.US so the decimal mark is a dot.
        String cost = String.format(Locale.US, "%.1f", 5 + 20 * metres / 1000.0);
        assertEquals(cost + " SDG ", text(payment, R.id.TotalPrice));
        assertEquals(metres + " m ", text(payment, R.id.DistanceKM));
        assertEquals("finished", backend.orderStatus(id));
        click(payment, R.id.finish);
        MainActivity after = next(MainActivity.class);
        // MainActivity then shows the day's total and trip count, which include this trip.
        assertEquals(cost + " SDG ", text(after, R.id.Total));
        assertEquals("1 trips", text(after, R.id.CounterTrips));
    }

    @Test
    public void offerWithoutDestinationCanBeRejectedAndTheNextOrderIsOffered() {
        online();
        Map<String, String> order = new HashMap<>();
        order.put("CustomerName", "Yousif Kamal");
        order.put("LocationNameBegin", "Riyadh");
        order.put("Price", "12");
        backend.placeOrder(order);
        AccessTrip offer = next(AccessTrip.class);
        // With no destination given, the given price is shown with one decimal and the end
        // location stays hidden.
        assertEquals("12.0 SDG ", text(offer, R.id.Price));
        assertFalse(offer.findViewById(R.id.LocationNameEnd).isShown());
        click(offer, R.id.NoTrip);
        next(MainActivity.class);
        // Rejecting sets Page back to 0 and startThread1 to true, and a new order is then offered
        // again.
        assertEquals("0", pref("Page"));
        assertEquals("true", pref("startThread1"));
        place("Mona Saleh");
        assertEquals("Mona Saleh", text(next(AccessTrip.class), R.id.CustomerName));
    }

    @Test
    public void timeRepliesLeadOnOrBack() throws IOException {
        onTrip();
        String taken = place("Omar");
        post("UpDateOnLineOffLine.php", "DriverID", "2", "Status", "onLine", "CarNumber", "0", "Table", "1");
        String[][] cases = {{taken, "Order expired"}, {"", "No connection"}};
        // An order cancelled on the backend before the minutes are sent gets the Trip cancelled
        // panel and resets Page to 0.
        pref("OrderID", place("Sara"));
        backend.cancelOrder(pref("OrderID"));
        AccessTime cancelled = start(AccessTime.class);
        waitFor("the minutes", () -> cancelled.findViewById(R.id.OnClick) != null);
        click(cancelled, R.id.OnClick);
        waitFor("the panel", () -> cancelled.findViewById(R.id.messageCancelCustomer).isShown());
        assertEquals("Trip cancelled", text(cancelled, R.id.titleEndTime));
        assertEquals("0", pref("Page"));
        // The order placed while driver 1 was already on a trip gets Order expired when driver 1
        // sends minutes for it.
        pref("OrderID", taken);
        AccessTime other = start(AccessTime.class);
        waitFor("the minutes", () -> other.findViewById(R.id.OnClick) != null);
        click(other, R.id.OnClick);
        waitFor("the panel", () -> other.findViewById(R.id.messageCancelCustomer).isShown());
        assertEquals("Order expired", text(other, R.id.titleEndTime));
        // An empty order id gets a reply the screen cannot use, and the screen shows the
        // connection dialog.
        pref("OrderID", "");
        AccessTime bad = start(AccessTime.class);
        waitFor("the minutes", () -> bad.findViewById(R.id.OnClick) != null);
        click(bad, R.id.OnClick);
        dialog("No connection");
    }

    @Test
    public void headingShowsTheCustomerAndTheRouteToThePickup() throws IOException {
        onTrip();
        // The customer photo is pointed at the local HTTP server so the image view can load a real
        // bitmap.
        pref("ListOrder", pref("ListOrder").replace("\"ImageProFile\":\"NULL\"", "\"ImageProFile\":\"http://127.0.0.1:" + HTTP_PORT + "/photos/customer.png\""));
        AccessCustomer heading = start(AccessCustomer.class);
        waitFor("the photo", () -> ((ImageView) heading.findViewById(R.id.ProFile1)).getDrawable() instanceof BitmapDrawable);
        waitFor("the route", () -> map(heading).getPolylines().size() == 1);
        List<LatLng> route = map(heading).getPolylines().get(0).getPoints();
        // The route has two points, from the driver at 15.5, 32.5 to the pickup at 15.51, 32.51,
        // compared within 1e-9.
        assertEquals(2, route.size());
        assertEquals(15.5, route.get(0).latitude, 1e-9);
        assertEquals(32.5, route.get(0).longitude, 1e-9);
        assertEquals(15.51, route.get(1).latitude, 1e-9);
        assertEquals(32.51, route.get(1).longitude, 1e-9);
        assertEquals(2, map(heading).getMarkers().size());
        assertEquals("Huda", text(heading, R.id.CustomerName1));
        // The call goes to the customer's phone with 249 in front.
        handled(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:249911000000")));
        click(heading, R.id.phoneCall1);
        assertEquals("tel:249911000000", shadowOf(app).getNextStartedActivity().getDataString());
        click(heading, R.id.Waze1);
        // Waze is opened on the pickup coordinates with navigation on.
        assertEquals("waze://?ll=15.51,32.51&navigate=yes", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void customerCancelWhileHeadingSendsTheDriverBack() throws IOException {
        String id = onTrip();
        start(AccessCustomer.class);
        // The cancel is sent again on each poll because the screen's listener may not be listening
        // yet when the first cancel arrives. ShowCancel becomes 1 once it has heard one.
        waitFor("the listener", () -> {
            backend.cancelOrder(id);
            return pref("ShowCancel").equals("1");
        });
        next(MainActivity.class);
        assertEquals("0", pref("Page"));
        // Hearing the cancel sets Location2 to stop and Page to 0.
        assertEquals("stop", pref("Location2"));
    }

    @Test
    public void driverCancelsWhileHeading() throws IOException {
        String id = onTrip();
        AccessCustomer heading = start(AccessCustomer.class);
        click(heading, R.id.CancelTrip1);
        // The first tap only opens the DataCancelTrip panel. Trip1 confirms the cancel, and the
        // backend then records cancelledByDriver.
        assertTrue(heading.findViewById(R.id.DataCancelTrip).isShown());
        click(heading, R.id.Trip1);
        next(MainActivity.class);
        assertEquals("cancelledByDriver", backend.orderStatus(id));
    }

    @Test
    public void waitingCancelIsRefusedForFiveMinutesThenGoesThrough() throws IOException {
        String id = onTrip("3");
        pref("timeCancel", "false");
        BeginTrip waiting = start(BeginTrip.class);
        click(waiting, R.id.CancelTrip1);
        // While timeCancel is false the cancel is refused with a toast and the order stays
        // arrived.
        assertEquals("You can cancel after 5 minutes of waiting.", ShadowToast.getTextOfLatestToast());
        assertEquals("arrived", backend.orderStatus(id));
        pref("timeCancel", "true");
        click(waiting, R.id.CancelTrip1);
        next(MainActivity.class);
        assertEquals("cancelledByDriver", backend.orderStatus(id));
        // A cancel that goes through sets cancelTimer1 to true.
        assertEquals("true", pref("cancelTimer1"));
    }

    @Test
    public void startAndEndRepliesSendTheDriverBackOrOfferRetry() throws IOException {
        String id = onTrip("3");
        backend.cancelOrder(id);
        // Start on an order already cancelled sends the driver back with ShowCancel 1.
        BeginTrip cancelled = start(BeginTrip.class);
        click(cancelled, R.id.Start);
        next(MainActivity.class);
        assertEquals("1", pref("ShowCancel"));
        EndTrip notStarted = start(EndTrip.class);
        // The EndTrip screen is open while OrderID is switched to a new order that is only
        // arrived. Tapping End on it sends the driver back with ShowCancel 2.
        pref("OrderID", onTrip("3"));
        click(notStarted, R.id.End);
        next(MainActivity.class);
        assertEquals("2", pref("ShowCancel"));
        // An empty order id on Start gives the connection dialog, and the negative button closes
        // it.
        pref("OrderID", "");
        BeginTrip bad = start(BeginTrip.class);
        click(bad, R.id.Start);
        dialog("No connection");
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void waitingAndTripTimersCount() {
        // The waiting count starts at 4 and 59, one tick short of five minutes, and the trip count
        // at 0 and 59, one tick short of one minute.
        pref("CounterTime1", "4");
        pref("CounterTime2", "59");
        pref("cancelTimer1", "false");
        pref("CounterTime3", "0");
        pref("CounterTime4", "59");
        pref("cancelTimer2", "false");
        Robolectric.buildService(WatingAccessTime.class).create().startCommand(0, 1);
        Robolectric.buildService(EndTime.class).create().startCommand(0, 1);
        // Reaching five minutes of waiting both sets timeCancel to true and moves CounterTime1 to
        // 5.
        waitFor("five minutes", () -> pref("timeCancel").equals("true"));
        assertEquals("5", pref("CounterTime1"));
        waitFor("a minute of trip", () -> pref("CounterTime3").equals("1"));
    }

    @Test
    public void acceptWithAnUnexpectedReplyCanBeTappedAgain() throws IOException {
        onTrip();
        AccessCustomer heading = start(AccessCustomer.class);
        String server = ApiCall.ipAddress;
        // A reply of "0" is unexpected for accept, so the screen shows the dialog and keeps
        // AccessOk usable for a second tap.
        ApiCall.ipAddress = replying("0");
        click(heading, R.id.AccessOk);
        dialog("No connection");
        press(AlertDialog.BUTTON_NEGATIVE);
        ApiCall.ipAddress = server;
        click(heading, R.id.AccessOk);
        next(BeginTrip.class);
    }

    @Test
    public void cancelListenerRetriesCalmlyWhileTheServerCannotReadItThenHearsTheCancel() throws Exception {
        String id = onTrip();
        // A different key makes the listener's requests unreadable to the server.
        pref("keyEncrypt", "another key");
        long before = threadsStarted();
        start(AccessCustomer.class);
        Thread.sleep(2500);
        // Fewer than 50 new threads in 2.5 seconds shows the listener waits between retries
        // instead of starting threads in a tight loop.
        assertTrue(threadsStarted() - before < 50);
        // Once the original key is back, the listener's requests are readable again and it must
        // hear the cancel.
        pref("keyEncrypt", "ENCRYPT_KEY_PLACEHOLDER");
        waitFor("the listener", () -> {
            backend.cancelOrder(id);
            return pref("ShowCancel").equals("1");
        });
    }

    @Test
    public void unreadableOrderOrPhotoLeavesTheScreensWorking() throws Exception {
        onTrip();
        // The photo address points at a server that answers with an empty body.
        pref("ListOrder", pref("ListOrder").replace("\"ImageProFile\":\"NULL\"", "\"ImageProFile\":\"" + replying("") + "\""));
        start(AccessCustomer.class);
        Thread.sleep(2000);
        idle();
        // answered is 1, so the empty photo was fetched once and not retried.
        assertEquals(1, answered.get());
        // An empty JSON object still lets the screen open with its map and an empty customer name.
        pref("ListOrder", "{}");
        AccessCustomer heading = start(AccessCustomer.class);
        map(heading);
        assertEquals("", text(heading, R.id.CustomerName1));
        // PaymentTrip shows TripCost as given and formats the counts as 2m 5s. Finishing adds the
        // cost to TotalOnLine.
        pref("TripCost", "25.0");
        pref("CounterTime3", "2");
        pref("CounterTime4", "5");
        pref("Distance", "1000");
        PaymentTrip payment = start(PaymentTrip.class);
        assertEquals("25.0 SDG ", text(payment, R.id.TotalPrice));
        assertEquals("2m 5s", text(payment, R.id.Time));
        click(payment, R.id.finish);
        next(MainActivity.class);
        assertEquals("25.0", pref("TotalOnLine"));
    }

    @Test
    public void finishedTripScreensTakeNoPositions() throws IOException {
        onTrip("3");
        ActivityController<AccessCustomer> heading = Robolectric.buildActivity(AccessCustomer.class).setup();
        ActivityController<BeginTrip> waiting = Robolectric.buildActivity(BeginTrip.class).setup();
        location(15.6, 32.6);
        // Both screens are destroyed after the first fix. The later fix at 15.7 must not reach
        // Latitude, which keeps 15.6.
        heading.pause().stop().destroy();
        waiting.pause().stop().destroy();
        location(15.7, 32.7);
        assertEquals("15.6", pref("Latitude"));
    }
}
