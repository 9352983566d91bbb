package com.jalveria.mop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Terms of use, welcome and registration against the site server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * JUnit builds a new test instance, and so a new host, for each test method; the exact site
     * counts asserted below rely on each test starting with no stored site.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void agreeingToTermsOpensWelcomeAndIsRemembered() {
        host.launch();
        // The terms screen must show some text before it can be accepted.
        TermsOfUseActivity terms = host.await(TermsOfUseActivity.class);
        assertTrue(((TextView) terms.findViewById(R.id.termsOfUse)).getText().length() > 0);
        terms.findViewById(R.id.button_Agree).performClick();
        host.await(WelcomeActivity.class);
        // Agreeing finishes the terms screen and records acceptance in the preferences; StartTest
        // relies on that flag to skip straight to registration.
        assertTrue(terms.isFinishing());
        assertTrue(AppHost.prefs().isTermsAccepted());
    }

    @Test
    public void dismissingTermsClosesThemUnaccepted() {
        host.launch();
        TermsOfUseActivity terms = host.await(TermsOfUseActivity.class);
        terms.findViewById(R.id.button_Dismiss).performClick();
        // Dismissing also finishes the screen, but leaves the acceptance flag unset.
        assertTrue(terms.isFinishing());
        assertFalse(AppHost.prefs().isTermsAccepted());
    }

    @Test
    public void welcomeConfirmOpensRegistration() {
        host.launch();
        host.await(TermsOfUseActivity.class).findViewById(R.id.button_Agree).performClick();
        host.await(WelcomeActivity.class).findViewById(R.id.confirmButton).performClick();
        host.await(RegisterActivity.class);
    }

    @Test
    public void registrationStoresTheSite() throws Exception {
        // The process-wide HTTPS defaults are captured before registering so the end of the test
        // can check that registration did not replace them.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        int port = host.server();
        RegisterActivity screen = host.registration();
        AppHost.register(screen, port, "123456789");
        TextView success = screen.findViewById(R.id.successText);
        // Registration completes asynchronously, so the test polls until the success text becomes
        // visible instead of asserting at once.
        AppHost.until(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.registration_succesful), success.getText().toString());

        SiteManager sites = MOPApplication.getSiteData();
        assertEquals(1, sites.getSiteCount());
        assertEquals("Test Tower", sites.getSiteName());
        assertEquals("https://127.0.0.1:" + port + "/site/", sites.getServerUrl());
        assertTrue(sites.hasSiteWithOriginalUrl("https://127.0.0.1:" + port + "/"));
        // The token is stored as a 32-character string and the certificate as the exact bytes of
        // the client.p12 file.
        assertEquals(32, sites.getServerToken().length());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/siteserver/client.p12")), sites.getSiteCertificate());
        assertTrue(AppHost.prefs().isRegistered());
        // The site server's key stores serve its own connections; other HTTPS keeps the defaults.
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aSiteWithoutCoordinatesRegisters() throws Exception {
        RegisterActivity screen = host.registration();
        // The server's site data here has an empty site_coordinates value, which must not stop
        // registration.
        AppHost.register(screen, host.server(AppHost.site().put("site_coordinates", "")), "123456789");
        TextView success = screen.findViewById(R.id.successText);
        AppHost.until(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(1, MOPApplication.getSiteData().getSiteCount());
    }

    @Test
    public void anAddressWhereNothingAnswersShowsTheCommunicationError() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves a
        // port where nothing listens, so the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RegisterActivity screen = host.registration();
        AppHost.register(screen, port, "123456789");
        ErrorActivity error = host.await(ErrorActivity.class);
        assertEquals(error.getString(R.string.ERROR_STRING_COMM), ErrorsTest.message(error));
        // After the communication error the confirm button is enabled again, so the form can be
        // sent once more.
        assertTrue(screen.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void wrongAccessCodeShowsTheServersError() throws Exception {
        int port = host.server();
        // The server accepts 123456789 in the other tests; 987654321 makes it answer with the
        // error shown as ERROR_STRING_1003, and no site is stored.
        AppHost.register(host.registration(), port, "987654321");
        ErrorActivity error = host.await(ErrorActivity.class);
        assertEquals(error.getString(R.string.ERROR_STRING_1003), ErrorsTest.message(error));
        assertEquals(0, MOPApplication.getSiteData().getSiteCount());
    }

    @Test
    public void anOctetOver255TurnsRedAndKeepsConfirmDisabledAndADotInThePortIsDropped() {
        RegisterActivity screen = host.registration();
        AppHost.register(screen, 8443, "123456789");
        EditText octet = screen.findViewById(R.id.serverAddress1);
        octet.requestFocus();
        // 300 is outside the 0 to 255 range of an IPv4 octet: the field turns red, a toast shows
        // the ip_range text and confirm stays disabled.
        octet.setText("300");
        assertEquals(Color.RED, octet.getCurrentTextColor());
        assertEquals(screen.getString(R.string.ip_range), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.confirmButton).isEnabled());

        // Restoring a valid octet, 127, is what lets confirm be enabled again, checked after the
        // port edit.
        octet.setText("127");
        EditText port = screen.findViewById(R.id.serverPort);
        port.requestFocus();
        // The dot typed into the port is removed, leaving 80.
        port.setText("80.");
        assertEquals("80", port.getText().toString());
        assertTrue(screen.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void theSameAddressCannotBeRegisteredTwice() throws Exception {
        int port = host.server();
        AppHost.register(host.registration(), port, "123456789");
        // A successful registration ends on the floor list; its site header opens the site list,
        // whose new-site button opens a second registration form.
        FloorListActivity floors = host.await(FloorListActivity.class);
        floors.findViewById(R.id.multisiteContainer).performClick();
        host.await(MultiSiteActivity.class).findViewById(R.id.newSiteButton).performClick();
        AppHost.register(host.await(RegisterActivity.class), port, "123456789");
        ErrorActivity error = host.await(ErrorActivity.class);
        // Registering the same port and code again is refused with ALREADY_REGISTERED, and the
        // count stays at one.
        assertEquals(error.getString(R.string.ALREADY_REGISTERED), ErrorsTest.message(error));
        assertEquals(1, MOPApplication.getSiteData().getSiteCount());
    }
}
