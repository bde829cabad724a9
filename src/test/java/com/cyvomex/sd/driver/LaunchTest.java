package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvomex.sd.driver.activities.Begin;
import com.cyvomex.sd.driver.activities.SignUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppRun {

    @Test
    public void newDeviceGoesToSignUp() {
        start(Begin.class);
        SignUp signUp = next(SignUp.class);
        assertTrue(signUp.findViewById(R.id.Phone).isShown());
        assertEquals("Sign up", text(signUp, R.id.Registry));
        assertEquals("0", pref("Phone"));
    }
}
