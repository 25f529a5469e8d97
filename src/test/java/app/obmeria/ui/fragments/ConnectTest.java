/*
 * Drives the connect screen of OMainActivity under Robolectric: each test publishes server entries
 * to the Firestore stub with addServer, types a password and taps connect, using EchoGateway
 * instances as servers and a MockWebServer for the expiry request. Results are read from toasts,
 * started activities, screen labels, the VPN service state and Realm. Firestore events are posted
 * to the main looper, so every change is followed by host.run() or host.waitFor before anything is
 * checked.
 */
package app.obmeria.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.TextView;

import app.obmeria.EchoGateway;
import app.obmeria.Host;
import app.obmeria.R;
import app.obmeria.api.GrantPermissionsActivity;
import app.obmeria.core.OpenVpnService;
import app.obmeria.models.Server;
import app.obmeria.network.RestClient;
import app.obmeria.ui.activities.OMainActivity;

import com.google.firebase.firestore.FirebaseFirestore;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private Host host;
    private OMainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (OMainActivity) host.launch(OMainActivity.getIntent(host.app));
        host.run();
    }

    /**
     * Writes one entry to the Servers collection under id. FirestoreDataTest shows that only
     * entries with IsActive true are kept, stored by their IP. Its events wait on the main looper,
     * so callers run the host afterwards.
     */
    static void addServer(String id, String address, boolean active, String type) {
        Map<String, Object> server = new HashMap<>();
        server.put("ServerName", id);
        server.put("IP", address);
        server.put("IsActive", active);
        server.put("Type", type);
        FirebaseFirestore.getInstance().collection("Servers").document(id).set(server);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Runs the host after the click, so work the click posted is done before the caller checks
     * anything.
     */
    private void tapConnect(String password) throws Exception {
        view(R.id.tvPassword).setText(password);
        view(R.id.btnConnectDisconnect).performClick();
        host.run();
    }

    private boolean shows(int id, String text) {
        return text.equals(view(id).getText().toString());
    }

    @Test
    public void emptyPasswordAsksForItAndStartsNothing() throws Exception {
        addServer("s1", "127.0.0.1:1", true, "Etisalat");
        host.run();
        // A server exists, so the toast must come from the empty password, and nothing may be
        // started.
        view(R.id.btnConnectDisconnect).performClick();
        assertEquals("Please provide User Name and Password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void connectsShowsTrafficAndExpiryThenDisconnects() throws Exception {
        MockWebServer api = new MockWebServer();
        // The expiry is ten days ahead in yyyy-MM-dd HH:mm:ss. The milliseconds that pass before
        // the check leave just under ten days, which must still read as 10, so a part day counts
        // as a whole one.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)));
        api.enqueue(new MockResponse().setBody("{\"expiry\":\"" + expiry + "\",\"credit\":5}"));
        RestClient.restClient = null;
        Map<String, Object> url = new HashMap<>();
        url.put("Value", api.url("/").toString());
        FirebaseFirestore.getInstance().collection("Constants").document("ExpiryApi").set(url);
        EchoGateway gateway = new EchoGateway();
        addServer("s1", gateway.address(), true, "Etisalat");
        // s2 is the same gateway with spaces around its host, so the connection must reach that
        // gateway whichever entry is picked.
        addServer("s2", gateway.address().replace("127.0.0.1", " 127.0.0.1 "), true, "Etisalat");
        host.run();

        tapConnect("secret");
        assertTrue(host.waitFor(() -> shows(R.id.tvStatus, "Connected"), 10000));
        assertEquals("Disconnect", view(R.id.btnConnectDisconnect).getText().toString());
        assertFalse(view(R.id.tvPassword).isEnabled());
        // The typed password is sent as the username parameter.
        assertEquals("/expiration?username=secret", api.takeRequest(5, TimeUnit.SECONDS).getPath());
        String date = new SimpleDateFormat("dd-MMM-yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiry));
        assertTrue(host.waitFor(() -> shows(R.id.expiryview, "Expiry Date: " + date), 5000));
        assertEquals("Days Remaining: 10", view(R.id.txtremaindays).getText().toString());
        // The rate must be positive with no leading zero, such as "512 b/s"; "0 b/s" fails.
        assertTrue(host.waitFor(() -> view(R.id.speedtextd).getText().toString().matches("[1-9]\\d* b/s"), 5000));

        // There is no wait here: the status, button, password field and service state must all be
        // reset by the time host.run() returns.
        view(R.id.btnConnectDisconnect).performClick();
        host.run();
        assertEquals("Disconnected", view(R.id.tvStatus).getText().toString());
        assertEquals("Connect", view(R.id.btnConnectDisconnect).getText().toString());
        assertTrue(view(R.id.tvPassword).isEnabled());
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.service.getConnectionState());
        gateway.close();
        api.shutdown();
    }

    @Test
    public void droppedServerIsReplacedByAnother() throws Exception {
        EchoGateway first = new EchoGateway(), second = new EchoGateway();
        addServer("s1", first.address(), true, "Etisalat");
        addServer("s2", second.address(), true, "Etisalat");
        host.run();
        tapConnect("secret");
        assertTrue(host.waitFor(() -> first.connected() || second.connected(), 10000));
        // Whichever gateway holds the connection is closed; the other must take over and the
        // status must end at Connected.
        EchoGateway dropped = first.connected() ? first : second, other = dropped == first ? second : first;

        dropped.close();
        assertTrue(host.waitFor(() -> other.connected() && shows(R.id.tvStatus, "Connected"), 10000));
        other.close();
    }

    @Test
    public void noReachableServerShowsErrorAndResets() throws Exception {
        EchoGateway closed = new EchoGateway();
        closed.close();
        // Neither entry can be reached: the gateway is closed before use, and the Du entry points
        // at a port the test never opens.
        addServer("s1", closed.address(), true, "Etisalat");
        addServer("s2", "127.0.0.1:2", true, "Du");
        host.run();
        tapConnect("secret");
        String error = activity.getString(R.string.error_connecting);
        // Once the error toast shows, the screen must already be back at Disconnected and Connect.
        assertTrue(host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Disconnected", view(R.id.tvStatus).getText().toString());
        assertEquals("Connect", view(R.id.btnConnectDisconnect).getText().toString());

        // The failure marks were cleared, so the next tap tries the server again.
        view(R.id.btnConnectDisconnect).performClick();
        assertEquals(GrantPermissionsActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectTappedBeforeTheListArrivesGoesOnWhenItDoes() throws Exception {
        // Tapping before any server exists starts nothing, yet once a server arrives the
        // connection proceeds without a second tap.
        tapConnect("secret");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        EchoGateway gateway = new EchoGateway();
        addServer("s1", gateway.address(), true, "Etisalat");
        assertTrue(host.waitFor(() -> shows(R.id.tvStatus, "Connected"), 10000));
        gateway.close();
    }

    @Test
    public void serverListRequestsEndWithTheScreen() throws Exception {
        // Both taps come before any server exists. After the fragment is removed at once with
        // commitNow, a new server must not reach Realm, so no server listening may outlive the
        // screen.
        tapConnect("secret");
        tapConnect("secret");
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        addServer("s1", "127.0.0.1:1", true, "Etisalat");
        host.run();
        assertNull(Realm.getDefaultInstance().where(Server.class).findFirst());
    }
}
