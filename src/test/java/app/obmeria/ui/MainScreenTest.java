package app.obmeria.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.TextView;

import app.obmeria.Host;
import app.obmeria.R;
import app.obmeria.ui.activities.OMainActivity;
import app.obmeria.ui.fragments.ConnectFragment;
import app.obmeria.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Host host;
    private UserPreferences prefs;

    @Before
    public void setUp() {
        host = new Host();
        prefs = UserPreferences.getInstance(host.app);
    }

    private OMainActivity open() throws Exception {
        OMainActivity activity = (OMainActivity) host.launch(OMainActivity.getIntent(host.app));
        host.run();
        return activity;
    }

    private String text(OMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensConnectScreenWithSavedValues() throws Exception {
        prefs.saveString("pre_user_name", "alice");
        prefs.saveString("pre_password", "secret");
        prefs.saveString("pre_expiry_date", "01-Jan-2030");
        prefs.saveString("pre_expiry_days", "42");
        OMainActivity activity = open();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ConnectFragment);
        assertEquals("App version: 1.0.1", text(activity, R.id.txtversion));
        assertEquals("alice", text(activity, R.id.tvUserName));
        assertEquals("secret", text(activity, R.id.tvPassword));
        assertEquals("Expiry Date: 01-Jan-2030", text(activity, R.id.expiryview));
        assertEquals("Days Remaining: 42", text(activity, R.id.txtremaindays));
        GradientDrawable background = (GradientDrawable) activity.findViewById(R.id.mainLayout).getBackground();
        assertArrayEquals(new int[]{Color.parseColor("#2ACEBF"), Color.parseColor("#7C2E91")}, background.getColors());
    }

    @Test
    public void networkChoiceIsSavedAndRestored() throws Exception {
        OMainActivity first = open();
        assertEquals("Etisalat", prefs.getString("pre_network", ""));
        assertFalse(first.<android.widget.RadioButton>findViewById(R.id.rbEtisalat).isChecked());
        first.findViewById(R.id.rbDu).performClick();
        assertEquals("Du", prefs.getString("pre_network", ""));

        OMainActivity second = open();
        assertTrue(second.<android.widget.RadioButton>findViewById(R.id.rbDu).isChecked());
    }

    @Test
    public void passwordButtonShowsAndHidesThePassword() throws Exception {
        OMainActivity activity = open();
        EditText password = activity.findViewById(R.id.tvPassword);
        activity.findViewById(R.id.ibPassword).performClick();
        assertEquals(null, password.getTransformationMethod());
        assertEquals(R.drawable.ico_visbility_off, shadowOf(activity.findViewById(R.id.ibPassword).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.ibPassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        assertEquals(R.drawable.ico_visibility, shadowOf(activity.findViewById(R.id.ibPassword).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backPressFlagClosesTheScreenOnce() throws Exception {
        prefs.saveBoolean("pre_back_press", true);
        OMainActivity activity = open();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("pre_back_press", true));
    }

    @Test
    public void startsTheMainScreen() throws Exception {
        OMainActivity.getInstance(open());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(OMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(OMainActivity.class.getName(), OMainActivity.getIntent(host.app).getComponent().getClassName());
    }

    @Test
    public void fragmentHelpersStackFragmentsInTheContainer() throws Exception {
        OMainActivity activity = open();
        FragmentManager manager = activity.getFragmentManager();
        Fragment[] pushed = {new Fragment(), new Fragment(), new Fragment(), new Fragment()};
        activity.replaceWithStackFragment(pushed[0]);
        activity.addChildFragment(pushed[1]);
        activity.addFragment(pushed[2]);
        activity.changeChildFragmentFragment(pushed[3]);
        host.run();
        assertEquals(4, manager.getBackStackEntryCount());
        assertSame(pushed[2], manager.findFragmentByTag(Fragment.class.getCanonicalName()));
        for (int i = 3; i > 0; i--) {
            assertSame(pushed[i], manager.findFragmentById(R.id.container));
            manager.popBackStackImmediate();
        }
        assertSame(pushed[0], manager.findFragmentById(R.id.container));
        manager.popBackStackImmediate();
        assertTrue(manager.findFragmentById(R.id.container) instanceof ConnectFragment);

        Fragment replacement = new Fragment();
        activity.replaceFragment(replacement);
        host.run();
        assertSame(replacement, manager.findFragmentById(R.id.container));
        assertEquals(0, manager.getBackStackEntryCount());
    }

    @Test
    public void pingsOnlyAReachableHost() throws Exception {
        assertTrue(new ConnectFragment().isConnectedPing("127.0.0.1"));
        assertFalse(new ConnectFragment().isConnectedPing("no-such-host.invalid"));
    }
}
