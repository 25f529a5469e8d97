/*
 * Hosts the connect screen, mirrors two Firestore documents into UserPreferences, and binds to the
 * VPN service while in the foreground. onCreate starts live listeners on UI/Colors and
 * Constants/ExpiryApi, which copy fields into the cache and ask ConnectFragment to re-read its
 * colors. onResume may close the screen through a back press when a cached flag is set, then
 * creates a VPNConnector whose updates reach updateUI; onPause stops the dialog and unbinds it.
 */
package app.obmeria.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import app.obmeria.R;
import app.obmeria.core.OpenVpnService;
import app.obmeria.core.VPNConnector;
import app.obmeria.ui.base.BaseActivity;
import app.obmeria.ui.fragments.ConnectFragment;
import app.obmeria.utils.UserPreferences;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

public class OMainActivity extends BaseActivity {

    public static final String TAG = OMainActivity.class.getSimpleName();


    /**
     * Last connection state seen from the service, written in updateUI.
     */
    private int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    private VPNConnector mConn;
    ConnectFragment connectFragment;


    private UserPreferences cache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onion_activity_main);
        cache = UserPreferences.getInstance(getApplicationContext());

        // rootRef must be set before loadFirebasePrefrences, which dereferences it at once.
        rootRef = FirebaseFirestore.getInstance();
        loadFirebasePrefrences();

        connectFragment = ConnectFragment.newInstance();
        replaceFragment(connectFragment);
    }

    protected FirebaseFirestore rootRef;

    private void loadFirebasePrefrences() {
        final DocumentReference mRef = rootRef.collection("UI").document("Colors");

        // The listener fires with the current document and again on each later change.
        mRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                // If the snapshot is null on error, or either field is missing, toString throws
                // and the catch drops it; since both reads come before any save, a missing
                // bgBottom also keeps the old bgTop.
                try {
                    String bgTopColor = documentSnapshot.get("bgTop").toString();
                    String bgBottomColor = documentSnapshot.get("bgBottom").toString();

                    cache.saveString("pre_bg_top", bgTopColor);
                    cache.saveString("pre_bg_bottom", bgBottomColor);
                    // The null check guards a snapshot arriving before connectFragment is assigned
                    // in onCreate.
                    if (connectFragment != null)
                        connectFragment.updatePrefrences();

                } catch (Exception ignored) {
                }
            }
        });

        final DocumentReference expiryApi = rootRef.collection("Constants").document("ExpiryApi");

        expiryApi.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                try {
                    // A missing document or Value field throws here, leaving the previously cached
                    // expiry URL in place.
                    String urlExpiryApi = documentSnapshot.get("Value").toString();
                    cache.saveString("pre_expiry_url", urlExpiryApi);
                } catch (Exception ignored) {
                }
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        // When pre_back_press is true, the activity takes a back press and the flag is reset to
        // false, so the next resume proceeds normally.
        boolean doFinished = cache.getBoolean("pre_back_press", false);
        super.onResume();
        if (doFinished) {
            super.onBackPressed();
            cache.saveBoolean("pre_back_press", false);
        }
        // A new connector is built on every resume, pairing with the unbind in onPause.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };


    }

    @Override
    protected void onPause() {
        // mConn is assigned in onResume, which always precedes onPause in the lifecycle.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    /**
     * Starts this activity from the given context and returns nothing.
     */
    public static void getInstance(Context context) {
        Intent intent = new Intent(context, OMainActivity.class);
        context.startActivity(intent);

    }

    public static Intent getIntent(Context context) {
        return new Intent(context, OMainActivity.class);
    }

    private void updateUI(OpenVpnService api) {
        int connectionState = api.getConnectionState();
        // The dialog is started on every update, not only when the state changes.
        api.startActiveDialog(this);

        if (mConnectionState != connectionState)
            mConnectionState = connectionState;

    }

}
