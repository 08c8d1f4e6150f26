/*
 * Runs stubs/Portal.java in a second JVM for the whole class, copies every line it prints into a
 * queue, and routes this JVM's HTTPS through it by setting the proxy and trust-store properties.
 * Each test starts the app's launcher activity under Robolectric, fills the form, clicks buttons
 * and checks toasts, dialog titles, enabled states and the next started activity. Requests finish
 * off the main thread, so clickAndWait keeps idling the main looper until a.p stops showing.
 * Portal keeps its registrations in memory across tests, so each test uses its own mobile numbers
 * and addresses.
 */
package com.example.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class userregisterTest {
    static Process portal;
    /**
     * Filled by a daemon thread in print order; printed() removes lines one at a time, so an OTP
     * line that a test leaves unread is what the next printed() call returns.
     */
    static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    /**
     * Kept so that a test that points the proxy at a closed port can restore it.
     */
    static String port;

    /** Starts the portal stand-in as the README says, points the JVM's HTTPS proxy at it and trusts its key. */
    @BeforeClass
    public static void startPortal() throws Exception {
        // The temporary directory is new, so the file is absent and Portal creates the key with
        // keytool.
        String keystore = Files.createTempDirectory("portal") + "/portal.p12";
        // Port "0" lets the OS pick a free port; the relative source path is resolved against the
        // working directory this JVM passes on.
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Portal.java", "0", keystore).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(portal.getInputStream()));
        // Reading on a separate thread lets printed() wait with a timeout; as a daemon the thread
        // does not keep the JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(console::add));
        reader.setDaemon(true);
        reader.start();
        // The first line ends in ":" and the port, so "…:41523" gives "41523"; if nothing is
        // printed within 30 seconds, line is null and this throws.
        String line = printed();
        port = line.substring(line.lastIndexOf(':') + 1);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // The trust store is the same PKCS12 file Portal serves its key from, with the same
        // password, so its own certificate is accepted.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "portal");
    }

    /** The next line that the stand-in printed. */
    static String printed() throws InterruptedException {
        // A timeout gives null rather than an exception.
        return console.poll(30, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    /** Starts the launcher activity that the manifest names, as the host starts the app. */
    static userregister start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.tsd");
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // asSubclass throws if the launcher named in the manifest is not a userregister; setup()
        // takes the activity through creation to a visible, resumed state.
        return (userregister) Robolectric.buildActivity(activity.asSubclass(userregister.class), launch).setup().get();
    }

    static void fill(userregister a, int sector, String name, String mobile, String street, String qr) {
        a.spinner1.setSelection(sector);
        // Runs anything the selection posted to the main looper before the text fields are set.
        shadowOf(Looper.getMainLooper()).idle();
        a.ur_name.setText(name);
        a.mob_no.setText(mobile);
        a.street.setText(street);
        a.qr_no.setText(qr);
    }

    /** Clicks the button and waits until the request it starts is answered. */
    static void clickAndWait(userregister a, View button) throws InterruptedException {
        button.performClick();
        // Checks every 20 ms for up to 30 seconds, idling the looper on each pass so that results
        // posted back to the main thread are delivered.
        for (long end = System.currentTimeMillis() + 30000; a.p.isShowing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(a.p.isShowing());
    }

    /** Starts the app, fills the form and waits for the portal's answer to Register. */
    static userregister register(int sector, String name, String mobile, String street, String qr) throws Exception {
        userregister a = start();
        fill(a, sector, name, mobile, street, qr);
        clickAndWait(a, a.B_otp);
        return a;
    }

    static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog counts as no title, so an earlier dialog cannot satisfy a later
        // check.
        return dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void spinnerHoldsTheSectors() throws Exception {
        userregister a = start();
        // Position 0 is "Select" and positions 1 to 17 hold the sectors, ending with "KH".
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
        // Only the latest toast is checked, so validation must toast at once on click without
        // waiting for a request.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksTheForm() throws Exception {
        userregister a = start();
        // Each case breaks one field: empty qr, sector 0, two-digit street, three-digit qr; in
        // shop mode an empty street passes and the three-digit qr gives the shop message.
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
        // The other fields are empty, yet the test expects sec.txt to hold "CC" after the click.
        fill(a, 12, "Asha", "", "", "");
        a.B_otp.performClick();
        assertEquals("CC", new String(Files.readAllBytes(a.getFileStreamPath("sec.txt").toPath())));
    }

    @Test
    public void registrationWithOtp() throws Exception {
        userregister a = register(1, "Ravi Kumar", "5550100002", "101", "1001");
        // Portal prints "OTP for <mobile>: <code>" with a code from 10000 to 99999, so the last
        // five characters are the code.
        String otp = printed();
        assertTrue(otp, otp.matches("OTP for 5550100002: \\d{5}"));
        otp = otp.substring(otp.length() - 5);
        for (View v : new View[] {a.ur_name, a.mob_no, a.street, a.qr_no, a.radioButton1, a.radioButton2, a.spinner1, a.B_otp}) {
            assertFalse(v.isEnabled());
        }
        assertEquals(0xFFCCCCCC, ((ColorDrawable) a.B_otp.getBackground()).getColor());
        assertEquals(View.VISIBLE, a.user_otp.getVisibility());
        assertEquals(View.VISIBLE, a.B_submit.getVisibility());

        // Four digits are refused before any request is sent, so there is no wait here.
        a.user_otp.setText("1234");
        a.B_submit.performClick();
        assertEquals("Enter valid OTP", ShadowToast.getTextOfLatestToast());
        // 99999 is used unless it is the real code, in which case 99998 is; either way the code is
        // wrong and Portal answers status 2.
        a.user_otp.setText(otp.equals("99999") ? "99998" : "99999");
        clickAndWait(a, a.B_submit);
        assertEquals("Wrong OTP", ShadowToast.getTextOfLatestToast());
        a.user_otp.setText(otp);
        clickAndWait(a, a.B_submit);
        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void mobileOrAddressAlreadyRegistered() throws Exception {
        // The first call succeeds and its OTP line is consumed; the second repeats the mobile with
        // a new address, and the third repeats the address with a new mobile.
        register(2, "Meena", "5550100003", "202", "2002");
        assertTrue(printed().startsWith("OTP for 5550100003"));
        register(2, "Meena", "5550100003", "303", "3003");
        assertEquals("Mobile or Address already registered", dialogTitle());
        register(2, "Gopal", "5550100004", "202", "2002");
        assertEquals("Mobile or Address already registered", dialogTitle());
    }

    @Test
    public void portalDownAfterRegistrationIsServerError() throws Exception {
        userregister a = register(4, "Lata", "5550100005", "404", "4004");
        assertTrue(printed().startsWith("OTP for 5550100005"));
        int closed;
        // Binding and then closing leaves a port where nothing listens, so the submit request
        // cannot reach the proxy.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            a.user_otp.setText("12345");
            clickAndWait(a, a.B_submit);
        } finally {
            // Restored even if the wait fails, so later tests still reach Portal.
            System.setProperty("https.proxyPort", port);
        }
        assertEquals("Server Error", dialogTitle());
        assertFalse(a.isFinishing());
    }
}
