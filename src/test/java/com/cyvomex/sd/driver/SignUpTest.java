/*
 * Robolectric tests of phone sign-up, the SMS code check, page-based routing of a signed-in
 * driver, and retry after failed requests. Most tests go through typed, which opens Begin, follows
 * it to SignUp, enters a phone and taps Registry. confirmed then reads the code the backend sent
 * by SMS and types it into ConfirmCode, which alone leads to LoadingDataDriver. The driver id,
 * name and flags the app saves are checked through the preferences.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.EditText;

import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.activities.AccessCustomer;
import com.cyvomex.sd.driver.activities.AccessTime;
import com.cyvomex.sd.driver.activities.AccessTrip;
import com.cyvomex.sd.driver.activities.Begin;
import com.cyvomex.sd.driver.activities.BeginTrip;
import com.cyvomex.sd.driver.activities.ConfirmCode;
import com.cyvomex.sd.driver.activities.EndTrip;
import com.cyvomex.sd.driver.activities.LoadingDataDriver;
import com.cyvomex.sd.driver.activities.MainActivity;
import com.cyvomex.sd.driver.activities.MessageAccount;
import com.cyvomex.sd.driver.activities.PaymentTrip;
import com.cyvomex.sd.driver.activities.SignUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppRun {

    /**
     * Begin is started first because SignUp is reached from it, the way the app reaches it.
     */
    private SignUp typed(String phone) {
        start(Begin.class);
        SignUp signUp = next(SignUp.class);
        ((EditText) signUp.findViewById(R.id.Phone)).setText(phone);
        click(signUp, R.id.Registry);
        return signUp;
    }

    @Test
    public void phoneMustHaveNineDigitsAndStartWithNineOrOne() {
        // 91234567 has only eight digits and 812345678 starts with 8, so both are refused the same
        // way: an empty error on the field, a toast and the PhoneData1 view.
        for (String phone : new String[]{"91234567", "812345678"}) {
            SignUp signUp = typed(phone);
            assertEquals("", ((EditText) signUp.findViewById(R.id.Phone)).getError().toString());
            assertEquals("Enter a 9-digit number that starts with 9 or 1.", ShadowToast.getTextOfLatestToast());
            assertTrue(signUp.findViewById(R.id.PhoneData1).isShown());
        }
        // An accepted number leaves the field with no error and shows PhoneData2.
        SignUp signUp = typed("112345678");
        assertNull(((EditText) signUp.findViewById(R.id.Phone)).getError());
        assertTrue(signUp.findViewById(R.id.PhoneData2).isShown());
    }

    @Test
    public void forbiddenPhoneGetsThePanel() {
        // 999999999 is refused by the backend. The panel shows the number with the +249 prefix,
        // Forbidden is saved as true and no SMS goes to 249999999999.
        SignUp signUp = typed("999999999");
        waitFor("the panel", () -> signUp.findViewById(R.id.messageCode).isShown());
        assertEquals("+249999999999", text(signUp, R.id.message));
        assertEquals("true", pref("Forbidden"));
        assertNull(backend.lastSms("249999999999"));
    }

    /**
     * The SMS text must start with the code saved in numberCode. Its first three characters are
     * typed as the code, and no button is tapped: entering the code is what moves on to
     * LoadingDataDriver.
     */
    private void confirmed(String phone) {
        typed(phone);
        ConfirmCode confirm = next(ConfirmCode.class);
        String sms = backend.lastSms("249" + phone);
        assertTrue(sms, sms.startsWith(pref("numberCode") + " is your"));
        assertEquals("+249" + phone, text(confirm, R.id.Phone));
        ((EditText) confirm.findViewById(R.id.ConfirmCode1)).setText(sms.substring(0, 3));
        next(LoadingDataDriver.class);
    }

    @Test
    public void seedPhoneSignsInWithTheSmsCodeThenReportsAndGetsAnOfferInTheSameSession() {
        // This number is already known to the backend, so it signs in as driver 1 with a saved
        // name, and the device serial is recorded against it.
        confirmed("912345678");
        assertEquals("1", pref("DriverID"));
        MainActivity main = next(MainActivity.class);
        assertEquals("Ahmed Ali", pref("DriverName"));
        assertEquals("1", pref("PhoneNumber"));
        assertEquals("device-1", backend.driver("1").get("serialNumber"));
        location(15.5, 32.5);
        // After a location fix the app sends a report of driver id and coordinates, 1;15.5;32.5.
        waitFor("a report", () -> backend.reports("1").contains("1;15.5;32.5"));
        goOnline(main);
        backend.placeOrder(Collections.singletonMap("CustomerName", "Huda"));
        AccessTrip offer = next(AccessTrip.class);
        assertEquals("Huda", text(offer, R.id.CustomerName));
    }

    @Test
    public void newPhoneHasNoCarAndLandsOnTheMessage() {
        // An unknown number becomes driver 4 with PhoneNumber 0 and Check false, and ends on
        // MessageAccount instead of staying on MainActivity.
        confirmed("112345678");
        assertEquals("4", pref("DriverID"));
        next(MainActivity.class);
        assertEquals("0", pref("PhoneNumber"));
        assertEquals("false", pref("Check"));
        next(MessageAccount.class);
    }

    @Test
    public void wrongCodeIsNotSentAndNoCodeShowsAfterFifteenSeconds() throws InterruptedException {
        // Only 555 is the right code, so typing 554 must not sign in.
        pref("numberCode", "555");
        pref("Phone", "912345678");
        long opened = SystemClock.uptimeMillis();
        ConfirmCode confirm = start(ConfirmCode.class);
        ((EditText) confirm.findViewById(R.id.ConfirmCode1)).setText("554");
        // The host's clock runs the count's sleeps at once.
        waitFor("no code", () -> confirm.findViewById(R.id.noCode).isShown());
        // The noCode view appears only once at least 15000 ms of uptime have passed since the
        // screen opened.
        assertTrue(SystemClock.uptimeMillis() - opened >= 15000);
        // The extra wait lets any late request finish. DriverID stays empty and no screen is
        // started, which shows the wrong code was never sent.
        Thread.sleep(2000);
        idle();
        assertEquals("", pref("DriverID"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signedInDriverIsRoutedByPage() {
        Class<?>[] pages = {MainActivity.class, AccessTime.class, AccessCustomer.class, BeginTrip.class, EndTrip.class, PaymentTrip.class};
        signedIn("1", "912345678");
        // Page 0 to 5 each send SignUp straight to the screen at the same index in pages.
        for (int page = 0; page < pages.length; page++) {
            pref("Page", String.valueOf(page));
            start(SignUp.class);
            assertEquals(pages[page].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // LoadingDataDriver set to false sends the driver to loading even though Page is still 5
        // from the loop.
        pref("LoadingDataDriver", "false");
        start(SignUp.class);
        assertEquals(LoadingDataDriver.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedRequestsCanBeSentAgain() {
        start(Begin.class);
        SignUp signUp = next(SignUp.class);
        String server = ApiCall.ipAddress;
        // Port 1 on the loopback address refuses connections, which gives a request failure
        // without a real server.
        ApiCall.ipAddress = "http://127.0.0.1:1/TaxiBackEnd/WaselDriver?action=";
        ((EditText) signUp.findViewById(R.id.Phone)).setText("912345678");
        click(signUp, R.id.Registry);
        dialog("No connection");
        // The negative button closes the dialog and leaves Registry labelled "Sign up", so the
        // same button can be tapped again.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Sign up", text(signUp, R.id.Registry));
        ApiCall.ipAddress = server;
        click(signUp, R.id.Registry);
        ConfirmCode confirm = next(ConfirmCode.class);
        ApiCall.ipAddress = "http://127.0.0.1:1/TaxiBackEnd/WaselDriver?action=";
        ((EditText) confirm.findViewById(R.id.ConfirmCode1)).setText(pref("numberCode"));
        dialog("No connection");
        ApiCall.ipAddress = server;
        // With the server put back, the positive button resends the code and sign-in goes on.
        press(AlertDialog.BUTTON_POSITIVE);
        next(LoadingDataDriver.class);
    }

    @Test
    public void loadingOffersRetryOnAnUnreadableReplyAndGoesOnWithoutAPhotoThatDoesNotLoad() throws Exception {
        signedIn("1", "912345678");
        String missingPhoto = replying(withMissingPhoto());
        // A reply of "[]" cannot be read as driver data, so loading shows the retry dialog.
        ApiCall.ipAddress = replying("[]");
        start(LoadingDataDriver.class);
        dialog("No connection");
        ApiCall.ipAddress = missingPhoto;
        // The retry gets a reply with a photo that will not load, and loading still reaches
        // MainActivity with the name saved.
        press(AlertDialog.BUTTON_POSITIVE);
        next(MainActivity.class);
        assertEquals("Ahmed Ali", pref("DriverName"));
    }
}
