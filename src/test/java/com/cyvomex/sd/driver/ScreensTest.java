/*
 * Robolectric tests that drive the driver app's side screens against the test backend: the order
 * history list and its details, account balance, car channel switches, call screens, photo picking
 * and the current-order map. Each test signs a driver in or sets preferences through the AppRun
 * helpers, starts a screen, and checks texts, started intents, preferences and backend state. The
 * tests share the static ApiCall.ipAddress. A test that points it at a replying server puts the
 * old address back before it needs the real backend again.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.activities.Account;
import com.cyvomex.sd.driver.activities.CallCompany;
import com.cyvomex.sd.driver.activities.Channel;
import com.cyvomex.sd.driver.activities.ImageActivity;
import com.cyvomex.sd.driver.activities.ListOrder;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.activities.MapsOrders;
import com.cyvomex.sd.driver.activities.MessageAccount;
import com.cyvomex.sd.driver.activities.OrderDetials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppRun {

    /**
     * RecyclerView creates child views only after a measure and layout pass, so without this
     * getChildCount stays 0 and rows cannot be read. A fixed 1000 by 2000 area is used because
     * Robolectric has no real screen to size it.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * The position is the index among laid-out children, as getChildAt counts them, not an adapter
     * position.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Checks that a button starts a dial intent for the call-centre number. The dial intent is
     * passed to handled and the callCenter preference is set to the same number before the click,
     * so the started intent can be compared with both.
     */
    private void dials(Activity screen, int button) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0155000000"));
        handled(dial);
        pref("callCenter", "0155000000");
        click(screen, button);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:0155000000", started.getDataString());
    }

    @Test
    public void ordersNewestFirstOpenTheirDetailsAndComeBackCached() throws Exception {
        // The second trip is the newer one and must come first in the list: the Airport row is at
        // index 0 and the Souq Arabi row at index 1.
        finishedTrip("Souq Arabi", "Huda");
        finishedTrip("Airport", "Musa");
        signedIn("1", "912345678");
        pref("class", "MainActivity");
        ListOrder orders = start(ListOrder.class);
        waitFor("the list", () -> list(orders).getChildCount() == 2);
        assertEquals("Airport", row(list(orders), 0, R.id.LocationName));
        assertEquals("Souq Arabi", row(list(orders), 1, R.id.LocationName));
        assertEquals("5.0 SDG", row(list(orders), 0, R.id.Total));
        list(orders).getChildAt(1).performClick();
        OrderDetials details = next(OrderDetials.class);
        assertEquals("Souq Arabi", text(details, R.id.LocationNameBegin));
        assertEquals("Huda", text(details, R.id.CustomerName));
        assertEquals("Toyota Corolla", text(details, R.id.CarName));
        assertEquals("5.0 SDG", text(details, R.id.Total));
        // An order with no destination name hides the end-location view in the details.
        assertFalse(details.findViewById(R.id.LocationNameEnd).isShown());
        dials(details, R.id.callWasel);
        // The backend is reset before going back, so rows still shown afterwards can only come
        // from the list cached in the ListOrder preference.
        backend.reset();
        click(details, R.id.Back);
        ListOrder cached = next(ListOrder.class);
        assertEquals("Airport", row(list(cached), 0, R.id.LocationName));
        // The cached JSON is kept so the test can show that an unreadable reply does not overwrite
        // it.
        String list = pref("ListOrder");
        // replying serves the body "no list", which the screen cannot parse, and the screen
        // reports it as "No connection".
        ApiCall.ipAddress = replying("no list");
        pref("class", "MainActivity");
        start(ListOrder.class);
        dialog("No connection");
        assertEquals(list, pref("ListOrder"));
    }

    @Test
    public void noOrdersSaySoAndGoBack() {
        signedIn("1", "912345678");
        pref("class", "MainActivity");
        start(ListOrder.class);
        // With no finished trips the screen shows a dialog instead of an empty list, and its
        // positive button returns to MainActivity.
        dialog("No orders");
        press(AlertDialog.BUTTON_POSITIVE);
        next(MainActivity.class);
    }

    @Test
    public void accountShowsTheBalanceOrOffersRetry() throws Exception {
        signedIn("1", "912345678");
        Account account = start(Account.class);
        // The expected balance text ends in a space, so the comparison must keep it.
        waitFor("the balance", () -> text(account, R.id.Account).equals("1250.7 SDG "));
        String server = ApiCall.ipAddress;
        // A whole-number reply such as 1250 is shown as "1250 SDG " with no ".0", unlike the
        // 1250.7 case above.
        ApiCall.ipAddress = replying("1250");
        Account whole = start(Account.class);
        waitFor("the whole balance", () -> text(whole, R.id.Account).equals("1250 SDG "));
        ApiCall.ipAddress = server;
        // A driver id other than the signed-in one gets no balance, and the screen shows the
        // connection dialog.
        pref("DriverID", "99");
        start(Account.class);
        dialog("No connection");
    }

    @Test
    public void channelSwitchesTheOtherCarsAndKeepsItsOwnOn() {
        signedIn("2", "123456789");
        pref("CarNumber", "2");
        Channel channel = start(Channel.class);
        waitFor("the cars", () -> list(channel).getChildCount() == 2);
        // Row 0 is the driver's own car (CarNumber 2) and row 1 is the other car, 4.
        Switch own = list(channel).getChildAt(0).findViewById(R.id.aSwitch);
        Switch other = list(channel).getChildAt(1).findViewById(R.id.aSwitch);
        assertEquals("Toyota Hiace", row(list(channel), 1, R.id.CarName));
        // Tapping the own car's switch leaves it on.
        own.performClick();
        assertTrue(own.isChecked());
        other.performClick();
        // Only the other car's switch changes the backend, which records car 4 as offLine while
        // car 2 stays onLine.
        waitFor("car 4 off", () -> backend.driver("2").get("cars").equals("{2=onLine, 4=offLine}"));
        Channel again = start(Channel.class);
        waitFor("the cars", () -> list(again).getChildCount() == 2);
        assertFalse(((Switch) list(again).getChildAt(1).findViewById(R.id.aSwitch)).isChecked());
        // A recycled row: the own car's row, shown again for car 4, stays off.
        RecyclerView.ViewHolder row = list(again).getChildViewHolder(list(again).getChildAt(0));
        // Rebinding row 0's holder to position 1 checks that binding sets the switch from car 4's
        // state and does not keep the checked state of the own car's row.
        list(again).getAdapter().bindViewHolder(row, 1);
        assertFalse(((Switch) row.itemView.findViewById(R.id.aSwitch)).isChecked());
        click(again, R.id.Next);
        next(MainActivity.class);
    }

    @Test
    public void callCompanyAsksThenDials() {
        pref("callCenter", "0155000000");
        CallCompany call = start(CallCompany.class);
        // The label holds two spaces between the colon and the number.
        assertEquals("Call centre:  0155000000", text(call, R.id.CallCenter));
        assertFalse(call.findViewById(R.id.ShowMessage).isShown());
        // callData opens the prompt. Dialing from it then leaves the ShowMessage panel hidden
        // again.
        click(call, R.id.callData);
        dials(call, R.id.Call);
        assertFalse(call.findViewById(R.id.ShowMessage).isShown());
        click(call, R.id.Cancel);
        next(MainActivity.class);
    }

    @Test
    public void messageAccountCallsOrExits() {
        MessageAccount message = start(MessageAccount.class);
        dials(message, R.id.call);
        click(message, R.id.exit);
        assertTrue(message.isFinishing());
    }

    @Test
    public void photoOffersCameraOrGallery() {
        ImageActivity image = start(ImageActivity.class);
        click(image, R.id.profile);
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button of the choice dialog starts the camera and the negative one starts a
        // gallery pick on external images.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivity().getAction());
        click(image, R.id.profile);
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    }

    @Test
    public void mapsOrdersShowsTheCurrentOrderOrSaysThereIsNone() throws Exception {
        signedIn("1", "912345678");
        // The activities.Test screen is started only to reach MapsOrders, which it opens next.
        start(com.cyvomex.sd.driver.activities.Test.class);
        MapsOrders none = next(MapsOrders.class);
        waitFor("no order", () -> text(none, R.id.CustomerName).equals("No orders"));
        // Driver 1 is put online so the backend gives the order placed next to this driver.
        post("UpDateOnLineOffLine.php", "DriverID", "1", "Status", "onLine", "CarNumber", "0", "Table", "1");
        java.util.Map<String, String> order = new java.util.HashMap<>();
        order.put("LatitudeBegin", "15.5");
        order.put("LongitudeBegin", "32.5");
        order.put("LatitudeEnd", "15.6");
        order.put("LongitudeEnd", "32.6");
        order.put("CustomerName", "Huda");
        backend.placeOrder(order);
        MapsOrders current = start(MapsOrders.class);
        waitFor("the order", () -> text(current, R.id.CustomerName).equals("Huda"));
        // There is one marker for the pickup and one for the destination. The second marker is at
        // the destination latitude, 15.6.
        assertEquals(2, map(current).getMarkers().size());
        assertEquals(15.6, map(current).getMarkers().get(1).getPosition().latitude, 0);
        // With no active network set, the screen shows "No connection" on start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(MapsOrders.class);
        dialog("No connection");
    }
}
