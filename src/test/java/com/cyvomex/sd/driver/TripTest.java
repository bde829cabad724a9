package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvomex.sd.driver.activities.AccessCustomer;
import com.cyvomex.sd.driver.activities.AccessTime;
import com.cyvomex.sd.driver.activities.AccessTrip;
import com.cyvomex.sd.driver.activities.BeginTrip;
import com.cyvomex.sd.driver.activities.EndTrip;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.activities.PaymentTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppRun {

    @Test
    public void offerToPayment() {
        signedIn("1", "912345678");
        MainActivity main = start(MainActivity.class);
        location(15.5, 32.5);
        click(main, R.id.offLine);
        waitFor("online", () -> backend.driver("1").get("online").equals("true"));
        Map<String, String> order = new HashMap<>();
        order.put("LatitudeBegin", "15.51");
        order.put("LongitudeBegin", "32.51");
        order.put("LatitudeEnd", "15.6");
        order.put("LongitudeEnd", "32.6");
        order.put("LocationNameBegin", "Souq Arabi");
        order.put("LocationNameEnd", "Airport");
        order.put("CustomerName", "Huda");
        order.put("Phone", "911000000");
        String id = backend.placeOrder(order);
        AccessTrip offer = next(AccessTrip.class);
        assertEquals("Huda", text(offer, R.id.CustomerName));
        click(offer, R.id.AccessOk);
        AccessTime time = next(AccessTime.class);
        waitFor("time grid", () -> time.findViewById(R.id.OnClick) != null);
        click(time, R.id.OnClick);
        AccessCustomer heading = next(AccessCustomer.class);
        location(15.505, 32.505);
        click(heading, R.id.AccessOk);
        BeginTrip waiting = next(BeginTrip.class);
        location(15.51, 32.51);
        click(waiting, R.id.Start);
        EndTrip trip = next(EndTrip.class);
        location(15.52, 32.52);
        location(15.53, 32.53);
        click(trip, R.id.End);
        PaymentTrip payment = next(PaymentTrip.class);
        System.out.println(texts(payment.getWindow().getDecorView()));
        assertEquals("finished", backend.orderStatus(id));
        System.out.println(backend.reports("1"));
    }
}
