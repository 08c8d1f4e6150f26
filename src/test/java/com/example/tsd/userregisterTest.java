package com.example.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class userregisterTest {
    /** Starts the launcher activity that the manifest names, as the host starts the app. */
    static userregister start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.tsd");
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        return (userregister) Robolectric.buildActivity(activity.asSubclass(userregister.class), launch).setup().get();
    }

    static void fill(userregister a, int sector, String name, String mobile, String street, String qr) {
        a.spinner1.setSelection(sector);
        shadowOf(Looper.getMainLooper()).idle();
        a.ur_name.setText(name);
        a.mob_no.setText(mobile);
        a.street.setText(street);
        a.qr_no.setText(qr);
    }

    @Test
    public void spinnerHoldsTheSectors() throws Exception {
        userregister a = start();
        assertEquals(18, a.spinner1.getCount());
        assertEquals("Select", a.spinner1.getItemAtPosition(0));
        assertEquals("10", a.spinner1.getItemAtPosition(10));
        assertEquals("KH", a.spinner1.getItemAtPosition(17));
    }

    @Test
    public void shopDisablesStreetAndQuarterEnablesIt() throws Exception {
        userregister a = start();
        assertTrue(a.street.isEnabled());
        a.radioButton2.performClick();
        assertFalse(a.street.isEnabled());
        a.radioButton1.performClick();
        assertTrue(a.street.isEnabled());
    }

    static void registerShows(userregister a, int sector, String street, String qr, String toast) {
        fill(a, sector, "Asha", "5550100001", street, qr);
        a.B_otp.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksTheForm() throws Exception {
        userregister a = start();
        registerShows(a, 3, "123", "", "Enter Missing Fields");
        registerShows(a, 0, "123", "4567", "Enter Missing Fields");
        registerShows(a, 3, "12", "4567", "Enter 3 digit Street no");
        registerShows(a, 3, "123", "456", "Enter 4 digit Qr no");
        a.radioButton2.performClick();
        registerShows(a, 3, "", "456", "Enter 4 digit Shop no");
    }

    @Test
    public void registerWritesTheSector() throws Exception {
        userregister a = start();
        fill(a, 12, "Asha", "", "", "");
        a.B_otp.performClick();
        assertEquals("CC", new String(Files.readAllBytes(a.getFileStreamPath("sec.txt").toPath())));
    }
}
