/*
 * Checks how the connect screen turns Firestore documents into cached preferences, Realm rows and
 * its own server list, how it handles an expiry answer with no date, and how remaining days are
 * counted. setUp gets UserPreferences and the ConnectFragment in R.id.container, so tests can read
 * the cache and call the fragment directly. Each write is followed by host.run(), so listeners
 * have fired before the asserts.
 */
package app.obmeria.ui.fragments;

import static app.obmeria.ui.fragments.ConnectTest.addServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import app.obmeria.Host;
import app.obmeria.R;
import app.obmeria.models.Server;
import app.obmeria.network.RestClient;
import app.obmeria.ui.activities.OMainActivity;
import app.obmeria.utils.UserPreferences;
import app.obmeria.utils.Util;

import com.google.firebase.firestore.FirebaseFirestore;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirestoreDataTest {

    private Host host;
    private OMainActivity activity;
    private ConnectFragment fragment;
    private UserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        prefs = UserPreferences.getInstance(host.app);
        activity = (OMainActivity) host.launch(OMainActivity.getIntent(host.app));
        host.run();
        fragment = (ConnectFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Fields come as name, value pairs: ("bgTop", "#112233", "bgBottom", "#445566") gives
     * {bgTop=#112233, bgBottom=#445566}. An odd count throws ArrayIndexOutOfBoundsException at the
     * missing value.
     */
    private void setDocument(String collection, String document, String... fields) throws Exception {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        FirebaseFirestore.getInstance().collection(collection).document(document).set(data);
        host.run();
    }

    @Test
    public void coloursAreCachedAndAppliedLiveOnlyWhenBothAreGiven() throws Exception {
        setDocument("UI", "Colors", "bgTop", "#112233", "bgBottom", "#445566");
        assertEquals("#112233", prefs.getString("pre_bg_top", ""));
        assertEquals("#445566", prefs.getString("pre_bg_bottom", ""));
        GradientDrawable background = (GradientDrawable) activity.findViewById(R.id.mainLayout).getBackground();
        assertArrayEquals(new int[]{Color.parseColor("#112233"), Color.parseColor("#445566")}, background.getColors());

        // With only bgTop given, the cached top colour must stay as it was.
        setDocument("UI", "Colors", "bgTop", "#000000");
        assertEquals("#112233", prefs.getString("pre_bg_top", ""));
    }

    @Test
    public void expiryApiUrlIsCached() throws Exception {
        setDocument("Constants", "ExpiryApi", "Value", "http://127.0.0.1:8181/");
        assertEquals("http://127.0.0.1:8181/", prefs.getString("pre_expiry_url", ""));
    }

    @Test
    public void serverListIsStoredUpdatedAndPruned() throws Exception {
        // Entries a and b are active and c is not, so two rows are kept. Rows are looked up by
        // FbID, which holds the IP rather than the document id.
        addServer("a", "127.0.0.1:1001", true, "Du");
        addServer("b", "127.0.0.1:1002", true, "Etisalat");
        addServer("c", "127.0.0.1:1003", false, "Du");
        host.run();
        Realm realm = Realm.getDefaultInstance();
        assertEquals(2, realm.where(Server.class).findAll().size());
        assertNull(realm.where(Server.class).equalTo("FbID", "127.0.0.1:1003").findFirst());
        assertEquals(2, fragment.serverList.size());

        // Entry a changes type and b moves to a new IP. The row under b's old IP goes, the new row
        // carries the name b, and the count stays 2.
        addServer("a", "127.0.0.1:1001", true, "Etisalat");
        addServer("b", "127.0.0.1:1012", true, "Etisalat");
        host.run();
        assertEquals("Etisalat", realm.where(Server.class).equalTo("FbID", "127.0.0.1:1001").findFirst().getType());
        assertEquals("b", realm.where(Server.class).equalTo("FbID", "127.0.0.1:1012").findFirst().getServerNameStr());
        assertNull(realm.where(Server.class).equalTo("FbID", "127.0.0.1:1002").findFirst());
        assertEquals(2, fragment.serverList.size());

        // Turning a off removes its row and leaves one server.
        addServer("a", "127.0.0.1:1001", false, "Etisalat");
        host.run();
        assertNull(realm.where(Server.class).equalTo("FbID", "127.0.0.1:1001").findFirst());
        assertEquals(1, fragment.serverList.size());
    }

    @Test
    public void expiryAnswerWithoutDateClearsTheLabels() throws Exception {
        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setBody("{\"credit\":0}"));
        RestClient.restClient = null;
        // The URL is put straight into preferences and GetExpiry is called directly, so no
        // Firestore document is needed.
        prefs.saveString("pre_expiry_url", api.url("/").toString());
        ((TextView) activity.findViewById(R.id.expiryview)).setText("Expiry Date: 01-Jan-2030");
        fragment.GetExpiry();
        api.takeRequest(5, TimeUnit.SECONDS);
        // Waits until the answer has been handled, which the written date preference marks.
        host.waitFor(() -> prefs.getString("pre_expiry_date", null) != null, 5000);
        assertEquals("", ((TextView) activity.findViewById(R.id.expiryview)).getText().toString());
        assertEquals("", prefs.getString("pre_expiry_date", null));
        api.shutdown();
    }

    @Test
    public void remainingDaysCountAPartDayAsOne() {
        long now = System.currentTimeMillis();
        // Both results match rounding the day count up: three days less a second is about 2.99999
        // days, giving 3, and minus a day and a second is about -1.00001, giving -1.
        assertEquals(3, Util.getRemainingDays(now + TimeUnit.DAYS.toMillis(3) - 1000));
        assertEquals(-1, Util.getRemainingDays(now - TimeUnit.DAYS.toMillis(1) - 1000));
    }
}
