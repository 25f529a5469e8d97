/*
 * Shows the VPN connect screen. It keeps a list of servers from the Firestore "Servers" collection
 * in Realm and in memory, and lets the user enter credentials and pick a network type. On connect
 * it picks a random active server of that type and starts GrantPermissionsActivity with that
 * server's profile UUID. A VPNConnector bound in onCreateView passes each service update to
 * updateUI, which refreshes the traffic labels and switches the status UI on each state change;
 * reaching the connected state also starts a Retrofit expiry lookup. Local error broadcasts
 * received while the fragment is started mark the current server as failed and retry another one.
 */
package app.obmeria.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.obmeria.R;
import app.obmeria.VpnProfile;
import app.obmeria.api.GrantPermissionsActivity;
import app.obmeria.core.FragCache;
import app.obmeria.core.OpenVpnService;
import app.obmeria.core.ProfileManager;
import app.obmeria.core.VPNConnector;
import app.obmeria.databinding.OnionFragmentConnectBinding;
import app.obmeria.models.ApiResponse;
import app.obmeria.models.Server;
import app.obmeria.network.RestClient;
import app.obmeria.utils.UserPreferences;
import app.obmeria.utils.Util;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the click listener for both the connect/disconnect button and the
 * password-visibility button; onClick tells them apart by view id.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ConnectFragment";
    protected static final String SEVERS_REF = "Servers";
    /**
     * Static, so it refers to the binding of the most recently created view. Every UI method goes
     * through it, so none of them may run before onCreateView has inflated it.
     */
    public static OnionFragmentConnectBinding mBinding;
    Call<ApiResponse> apiCall;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    protected ErrorReceiver errorReceiver;
    String remainingDaysText;
    private Realm onionDB;
    private Context ctx, mContext = null;
    private String mServerName = null;
    private String mServerIp = null;
    private String mUserName = null;
    private String mPassword = null;
    private int mServerPosition = 0;
    /**
     * isConnected is set only by updateUI on the disconnected and connected transitions, and
     * onClick uses it to choose between connecting and disconnecting.
     */
    private boolean isConnected = false, isConnecting = false;
    private UserPreferences cache;
    private AlertDialog mDialog;
    private EditText mDialogEntry;
    private Boolean mIsActive = false;
    private int mDaysLeft = 0;
    private String mUserNameFireBase = null;
    private String mPasswordFireBase = null;
    private int mServerIcon;
    private String mUUID = null;
    private int mTotalDays;
    /**
     * Holds the active servers from the latest Firestore snapshot, or detached Realm copies loaded
     * by selectRandomServer when it is empty. RemoveServerAndReconnect sets the failed flag on
     * entries and reactiveServers clears it.
     */
    List<Server> serverList = new ArrayList<>();

    private String mDeviceId = "";

    List<VpnProfile> allvpn = null;
    /**
     * The last state updateUI acted on; a new update changes the UI only when it differs from
     * this.
     */
    protected int mConnectionState = OpenVpnService.STATE_DISCONNECTED;

    private boolean isDisconnectedByUser = false;

    /**
     * connectAfterloading is set when connect is tapped before any server is loaded; the snapshot
     * listener clears it when it replays the click.
     */
    private boolean isPassword = false, isExpiryPopulated = false, connectAfterloading = false;

    /**
     * The server last passed to handleNewVPNEntry; RemoveServerAndReconnect finds it in serverList
     * by FbID to mark it failed.
     */
    private Server currentServer;
    private VPNConnector mConn;
    protected UserPreferences prefsManager;
    // Firebase
    protected FirebaseFirestore rootRef;
    /**
     * Kept so that getServers can replace an earlier subscription and onDestroy can remove it.
     */
    private ListenerRegistration serversListener;
    protected Server selectedServer;

    public ConnectFragment() {
        // Required empty public constructor
    }

    public static ConnectFragment newInstance() {
        ConnectFragment fragment = new ConnectFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy. getServers runs after it because the snapshot
        // listener writes through this instance.
        onionDB = Realm.getDefaultInstance();
        rootRef = FirebaseFirestore.getInstance();
        ctx = getActivity();
        getServers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Takes its context from the container, so the fragment must be inflated into a parent
        // view.
        mContext = container.getContext();
        cache = UserPreferences.getInstance(getActivity());
        // A new connector is made for each view. Its onUpdate forwards every service update to
        // updateUI, and onDestroyView unbinds it.
        mConn = new VPNConnector(getActivity(), false) {
            @Override
            public void onUpdate(OpenVpnService vpnService) {
                updateUI(vpnService);
            }
        };
        // Inflated before updatePrefrences sets its background and before onViewCreated and
        // onActivityCreated read its views.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.onion_fragment_connect, container, false);
        updatePrefrences();
        return mBinding.getRoot();
    }

    protected void updateUI(OpenVpnService service) {
        int newState = service.getConnectionState();

        // Called on every update, whatever the state.
        service.startActiveDialog(getActivity());

        String byteIn = "0 kb/s", byteOut = "0 kb/s";
        // Traffic figures are computed only while connected. In every other state both labels show
        // "0 kb/s".
        if (service.getConnectionState() == OpenVpnService.STATE_CONNECTED) {
            // The rates come from the connector's deltaStats, formatted by the service's
            // byte-count helper with its second argument true.
            byteIn = OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true);
            byteOut = OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true);
            OpenVpnService.formatElapsedTime(service.startTime.getTime());
        }

        mBinding.speedtextd.setText(byteIn);
        mBinding.speedtextu.setText(byteOut);
        // The status UI changes only on a state transition. mConnectionState starts disconnected,
        // so a first update that reports "disconnected" changes nothing.
        if (mConnectionState != newState) {
            if (newState == OpenVpnService.STATE_DISCONNECTED) {
                disconnected();
                isConnected = false;
            } else if (newState == OpenVpnService.STATE_CONNECTED) {
                // The expiry request fires on every transition into connected and sends the
                // password field's current text.
                GetExpiry();
                connected();
                isConnected = true;
            } else if (newState == OpenVpnService.STATE_CONNECTING) {
                mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
                mBinding.tvStatus.setText(R.string.connecting);
            } else if (newState == OpenVpnService.STATE_AUTHENTICATING) {
                mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
                mBinding.tvStatus.setText(getString(R.string.authentication));
            } else if (newState == OpenVpnService.STATE_AUTHENTICATED) {
                mBinding.tvStatus.setText(getString(R.string.authenticated));
            }
            // Stored for every new state, including ones no branch above handles, so each distinct
            // state is acted on only once.
            mConnectionState = newState;
        }

    }

    private void connecting() {
        try {
            isConnecting = true;
            UserPreferences.getInstance(getActivity()).saveBoolean("pre_is_connected", isConnected);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Locks the credential fields and the password toggle and gives the button its disconnect
     * look. Any exception, such as getResources on a detached fragment, is only printed, which can
     * leave the UI partly updated.
     */
    private void connected() {
        try {
            mBinding.tvStatus.setText(getString(R.string.connected));
            mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
            mBinding.tvStatus.setTypeface(mBinding.tvStatus.getTypeface(), Typeface.BOLD);
            mBinding.tvPassword.setEnabled(false);
            mBinding.tvUserName.setEnabled(false);
            mBinding.ibPassword.setEnabled(false);
            mBinding.imgconnect.setBackground(getResources().getDrawable(R.drawable.connected_pill));
            mBinding.btnConnectDisconnect.setBackground(getResources().getDrawable(R.drawable.btn_disconnected));
            mBinding.btnConnectDisconnect.setText("Disconnect");
            isConnecting = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Undoes connected(): it unlocks the credentials and restores the connect look. It is called
     * from updateUI and also directly from onClick and RemoveServerAndReconnect, without waiting
     * for the service.
     */
    private void disconnected() {
        try {
            mBinding.tvStatus.setText("Disconnected");
            mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
            mBinding.btnConnectDisconnect.setText("Connect");
            mBinding.imgconnect.setBackground(getResources().getDrawable(R.drawable.disconnected_pill));
            mBinding.btnConnectDisconnect.setBackground(getResources().getDrawable(R.drawable.btn_connected));
            mBinding.tvPassword.setEnabled(true);
            mBinding.tvUserName.setEnabled(true);
            mBinding.ibPassword.setEnabled(true);
            isConnecting = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing until the connector is bound to the service.
     */
    protected void disconnectVPN() {
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, registered in onStart and unregistered in onStop, so errors are handled
        // only while the fragment is started.
        errorReceiver = new ErrorReceiver();

        prefsManager = UserPreferences.getInstance(getActivity());

        // Set listeners
        mBinding.btnConnectDisconnect.setOnClickListener(this);
        // Both saved credentials are restored, but only when a non-empty user name was saved.
        if (!cache.getString("pre_user_name", "").equals("") && cache.getString("pre_user_name", "") != null) {
            mBinding.tvPassword.setText(cache.getString("pre_password", ""));
            mBinding.tvUserName.setText(cache.getString("pre_user_name", ""));
        }

        mBinding.ibPassword.setOnClickListener(this);
        // These values are saved by GetExpiry. Both must be non-empty, or both labels are cleared.
        String dt = cache.getString("pre_expiry_date", "");
        String days = cache.getString("pre_expiry_days", "");
        if (dt == null || dt.equals("") || days == null || days.equals("")) {
            mBinding.expiryview.setText("");
            mBinding.txtremaindays.setText("");
        } else {
            mBinding.expiryview.setText("Expiry Date: " + dt);
            mBinding.txtremaindays.setText("Days Remaining: " + days);
        }
        // On first run the first network value is saved as the default and the radio buttons stay
        // as laid out. After that the matching button is checked, and any saved value other than
        // the one compared here checks the other button.
        if (cache.getString("pre_network", "") == null || cache.getString("pre_network", "").equals("")) {
            cache.saveString("pre_network", "Etisalat");
        } else {
            if (cache.getString("pre_network", "").equals("Du")) {
                mBinding.rbDu.setChecked(true);
            } else {
                mBinding.rbEtisalat.setChecked(true);
            }
        }

        // Attached after the restore above, so setChecked there does not write back to the cache.
        mBinding.rgNetwork.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbDu) {
                    cache.saveString("pre_network", "Du");
                } else if (checkedId == R.id.rbEtisalat) {
                    cache.saveString("pre_network", "Etisalat");
                }
            }
        });
    }

    /**
     * Paints the root layout with a top-to-bottom gradient. The saved colors replace the built-in
     * pair only when both are non-empty, and Color.parseColor throws on a string it cannot parse.
     */
    public void updatePrefrences() {
        String bgTop = "#2ACEBF";
        String bgBottom = "#7C2E91";
        if (!cache.getString("pre_bg_top", "").equals("") && !cache.getString("pre_bg_bottom", "").equals("")) {
            bgTop = cache.getString("pre_bg_top", "");
            bgBottom = cache.getString("pre_bg_bottom", "");
        }
        int backcolors[] = {Color.parseColor(bgTop), Color.parseColor(bgBottom)};
        GradientDrawable bcolor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backcolors);
        bcolor.setCornerRadius(0f);
        mBinding.mainLayout.setBackground(bcolor);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mDeviceId is filled from ANDROID_ID here, and handleNewVPNEntry later overwrites it from
        // the "pre_device_id" preference.
        mUUID = UserPreferences.getInstance(getActivity()).getString("pre_uuid", "");
        mPassword = UserPreferences.getInstance(getActivity()).getString("pre_password", "");
        // Get device id
        mDeviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        mServerName = UserPreferences.getInstance(getActivity()).getString("pre_server_name", "");
        mBinding.txtversion.setText("App version: " + "1.0.1");

        // fire base config settings
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults come from an XML resource and the settings are the builder's defaults; no fetch
        // happens here.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_default);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
    }

    /**
     * Does nothing unless an expiry URL is saved. It builds a client for that base URL and
     * enqueues a login call with the password text. Both an unsuccessful response and onFailure
     * leave the labels and cache unchanged.
     */
    public void GetExpiry() {
        if (!cache.getString("pre_expiry_url", "").equals("")) {
            isExpiryPopulated = true;
            try {
                apiCall = RestClient.getInstance(cache.getString("pre_expiry_url", "")).getApiServices()
                        .login(mBinding.tvPassword.getText().toString());

                apiCall.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (response.isSuccessful()) {
                            try {
                                ApiResponse resp = response.body();
                                String date = "";
                                // The expiry is parsed as "yyyy-MM-dd HH:mm:ss", shown as
                                // "dd-MMM-yyyy", and the day count comes from
                                // Util.getRemainingDays on its epoch milliseconds.
                                if (resp.getExpiry() != null) {
                                    date = resp.getExpiry();
                                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    DateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
                                    Date expirydate = originalFormat.parse(date);
                                    System.out.println("Today is " + expirydate.getTime());
                                    final int remainingDays = Util.getRemainingDays(expirydate.getTime());
                                    date = targetFormat.format(expirydate);
                                    remainingDaysText = String.valueOf(remainingDays);
                                    mBinding.expiryview.setText("Expiry Date: " + date);
                                    mBinding.txtremaindays.setText("Days Remaining: " + remainingDays);
                                } else {
                                    date = "";
                                    mBinding.expiryview.setText("");
                                    mBinding.txtremaindays.setText("");
                                }

                                // With no expiry, the date is saved empty. That makes
                                // onViewCreated show blank labels next time, whatever
                                // remainingDaysText still holds from an earlier response.
                                cache.saveString("pre_expiry_days", remainingDaysText);
                                cache.saveString("pre_expiry_date", date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {

                    }
                });


            } catch (Exception ex) {

            }


        }

    }

    /**
     * Subscribes to the whole Servers collection. Firestore delivers snapshots on the main thread
     * by default, so the Realm instance opened in onCreate is used on its own thread.
     */
    private void getServers() {
        // A new request replaces the listener of the one before.
        if (serversListener != null) {
            serversListener.remove();
        }
        serversListener = rootRef.collection(SEVERS_REF).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // Runs on every event, including error events, before the null check, so an error
                // also empties the profile list.
                ProfileManager.ClearProfiles();
                // no snapshot is delivered when the listener reports an error
                if (snapshot == null) {
                    return;
                }
                // Each snapshot holds the whole collection, so the list is built anew from it.
                serverList.clear();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    try {
                        // The document's IP fills two constructor arguments, and Realm records are
                        // later matched where FbID equals it. IsActive is true only if its string
                        // form parses as true; a missing IsActive or Type field throws, and the
                        // catch below skips that document.
                        final Server cServer = new Server(String.valueOf(document.getData().get("ServerName")),
                                String.valueOf(document.getData().get("IP")), false,
                                String.valueOf(document.getData().get("IP")),
                                Boolean.valueOf(document.getData().get("IsActive").toString()),
                                0,
                                "",
                                "",
                                document.getData().get("Type").toString());
                        onionDB.beginTransaction();
                        // Looks up any local record for this server by its IP used as FbID.
                        Server server = onionDB.where(Server.class).equalTo("FbID", cServer.getServerIp()).findFirst();
                        if (server != null) {
                            server.setServerIp(cServer.getServerIp());
                            server.setServerNameStr(cServer.getServerNameStr());
                            server.setIsActive(cServer.getIsActive());
                            server.setConnectionFailed(false);
                            server.setType(cServer.getType());
                            server.setPosition(cServer.getPosition());
                            // Whether or not a record was found, the new object is what gets
                            // stored: copyToRealmOrUpdate writes it over the matched record.
                            onionDB.copyToRealmOrUpdate(cServer);
                        } else {
                            onionDB.copyToRealm(cServer);
                        }
                        onionDB.commitTransaction();

                        // An inactive server is first written and then deleted in a second
                        // transaction, so Realm ends up holding only active servers.
                        if (!cServer.getIsActive()) {
                            onionDB.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.where(Server.class).equalTo("FbID", cServer.getServerIp()).findFirst().deleteFromRealm();
                                }
                            });
                        }

                        // Only active servers enter the in-memory list.
                        if (cServer.getIsActive())
                            serverList.add(cServer);
                    } catch (Exception ex) {
                        // Rolls back a transaction left open by the failure, because
                        // beginTransaction on the next document would throw while one is open.
                        if (onionDB.isInTransaction()) {
                            onionDB.cancelTransaction();
                        }
                        ex.printStackTrace();
                    }
                }

                // Prunes Realm: each active record whose FbID is not in the new list is deleted.
                // For example, with A, B and C stored and a snapshot holding A and C active, B is
                // removed. An empty list skips this, so Realm keeps its records.
                if (serverList != null && serverList.size() > 0) {
                    RealmResults<Server> realmResults = onionDB.where(Server.class)
                            .equalTo("IsActive", true).findAll();


                    for (final Server server : realmResults) {
                        boolean isExist = false;
                        for (Server existingServer : serverList) {
                            if (server.getFbID().equals(existingServer.getFbID())) {
                                isExist = true;
                                break;
                            }
                        }

                        if (!isExist) {
                            onionDB.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.where(Server.class).equalTo("FbID", server.getFbID()).findFirst().deleteFromRealm();
                                }
                            });
                        }
                    }
                }

                // A connect tapped while no server was loaded goes on now that the list is here,
                // posted so that every listener (each of which clears the profiles) has it first.
                if (connectAfterloading && serverList.size() > 0) {
                    // Cleared before posting so a later snapshot does not replay the click a
                    // second time.
                    connectAfterloading = false;
                    mBinding.btnConnectDisconnect.post(new Runnable() {
                        @Override
                        public void run() {
                            onClick(mBinding.btnConnectDisconnect);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            // The filter action matches the one ErrorReceiver checks.
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(errorReceiver, new IntentFilter("app.onionvpn.VPN_ERRORS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(errorReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.hideSoftKeyboard(getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideSoftKeyboard(getActivity()); // hide keypad

        // Saves the open dialog's entry text under the VPNProfileList key, or null when there is
        // none, and then dismisses the dialog.
        if (mDialog != null) {
            FragCache.put("VPNProfileList", "mDialogEntry", mDialogEntry.getText().toString());
            mDialog.dismiss();
            mDialog = null;
        } else {
            FragCache.put("VPNProfileList", "mDialogEntry", null);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds the connector made in onCreateView so no further updates reach this view.
        mConn.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before Realm is closed so no snapshot callback can write to a
        // closed instance.
        serversListener.remove();
        onionDB.close();
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConnectDisconnect:
                if (!isConnected) { // not connected yet, so connect
                    if (validate()) {
                        // Credentials are saved only after validate passes, and before any server
                        // is chosen.
                        cache.saveString("pre_user_name", mBinding.tvUserName.getText().toString());
                        cache.saveString("pre_password", mBinding.tvPassword.getText().toString());
                        // With no servers loaded yet, this marks a pending connect and requests
                        // the list again; the connect goes on when the list arrives.
                        if (serverList == null || serverList.size() == 0) {
                            connectAfterloading = true;
                            getServers();

                        } else {
                            // Picks a server for the saved network type. A null result means none
                            // is usable: a toast is shown and every failed flag is cleared so the
                            // next tap can try all servers again.
                            Server nextServer = selectRandomServer();
                            isExpiryPopulated = false;
                            if (nextServer != null) {
                                handleNewVPNEntry(nextServer);
                            } else {
                                Util.showToastMsg(ctx, getResources().getString(R.string.error_connecting));
                                reactiveServers();
                            }

                        }
                    }
                } else {
                    // connected, so disconnect
                    isExpiryPopulated = false;
                    // The UI switches to disconnected at once, but isConnected changes only when
                    // updateUI sees the disconnected state.
                    disconnectVPN();
                    disconnected();
                }
        }

        // Checked outside the switch, which handles only the connect button.
        if (v.getId() == R.id.ibPassword) {
            showHidePasswordDis();
        }

    }

    /**
     * Runs "ping -c 1" against the given host and blocks until it exits; an exit code of 0 means
     * reachable.
     */
    public boolean isConnectedPing(String url) throws InterruptedException, IOException {
        String command = "ping -c 1 " + url;
        return Runtime.getRuntime().exec(command).waitFor() == 0;
    }

    /**
     * Each call flips the flag: false masks the password, true shows it. The cursor is placed at
     * the end after the change.
     */
    private void showHidePasswordDis() {
        isPassword = !isPassword;

        if (!isPassword) {
            mBinding.tvPassword.setTransformationMethod(new PasswordTransformationMethod());
            mBinding.ibPassword.setBackground(getResources().getDrawable(R.drawable.ico_visibility));
            mBinding.tvPassword.setSelection(mBinding.tvPassword.getText().length());
        } else {
            mBinding.tvPassword.setTransformationMethod(null);
            mBinding.ibPassword.setBackground(getResources().getDrawable(R.drawable.ico_visbility_off));
            mBinding.tvPassword.setSelection(mBinding.tvPassword.getText().length());
        }
    }

    /**
     * Only the password field is checked; an empty one shows a toast and blocks connecting.
     */
    private boolean validate() {
        boolean valid = true;
        if (TextUtils.isEmpty(mBinding.tvPassword.getText())) {
            Toast.makeText(ctx, "Please provide User Name and Password.", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
            return true;
        return false;
    }

    private void handleNewVPNEntry(Server nextServer) {
        currentServer = nextServer;
        mDeviceId = UserPreferences.getInstance(getActivity()).getString("pre_device_id", "");
        isConnecting = true;
        String server = nextServer.getServerIp();
        String name = nextServer.getServerNameStr();
        String newserver = server.replaceAll("\\s", "");

        if (!newserver.equals("")) {

            VpnProfile profile = ProfileManager.getProfileByName(name);

            if (profile == null)
                profile = ProfileManager.createWithName(newserver, name);

            startVPN(profile);
        }
    }

    /**
     * Marks the server that just failed in serverList by FbID and connects to another random one.
     * When none is left, every flag is cleared, the UI is reset and the VPN is stopped.
     */
    private void RemoveServerAndReconnect() {
        for (int i = 0; i < serverList.size(); i++) {
            if (TextUtils.equals(serverList.get(i).getFbID(), currentServer.getFbID())) {
                currentServer.setConnectionFailed(true);
                serverList.set(i, currentServer);
                break;
            }
        }
        final Server nextServer = selectRandomServer();
        if (nextServer != null) {
            mServerPosition = nextServer.getPosition();
            mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
            mBinding.tvStatus.setText("Connecting...");
            mServerName = nextServer.getServerNameStr();

            handleNewVPNEntry(nextServer);
        } else {
            Util.showToastMsg(ctx, getResources().getString(R.string.error_connecting));
            reactiveServers();
            disconnected();
            disconnectVPN();
        }

    }

    /**
     * Clears the failed flag on every entry so that all servers can be chosen again.
     */
    private void reactiveServers() {
        Server temp;
        for (int i = 0; i < serverList.size(); i++) {
            temp = serverList.get(i);
            temp.setConnectionFailed(false);
            serverList.set(i, temp);
        }
    }

    /**
     * An empty list is refilled from Realm's active records as detached copies, so their flags can
     * be changed outside a transaction. A first pass returns null unless some server is not failed
     * and its type equals the saved network. Only then does the random loop run, which rejects
     * failed servers and servers of the other network value.
     */
    private Server selectRandomServer() {
        Server randomServer = null;
        try {
            if (serverList == null || serverList.size() == 0) {
                serverList = new ArrayList<>();
                RealmResults<Server> realmResults = onionDB.where(Server.class)
                        .equalTo("IsActive", true).findAll();
                for (Server server :
                        realmResults) {
                    serverList.add(onionDB.copyFromRealm(server));
                }
            }
            boolean testServerList = true;
            for (Server temp :
                    serverList) {
                if (!temp.isConnectionFailed() && cache.getString("pre_network", "").equals(temp.getType())) {
                    testServerList = false;
                    break;
                }
            }
            if (!testServerList) {
                int servers = serverList.size() - 1;
                // keep picking random servers until one is usable on the chosen network
                testServerList = true;
                while (testServerList) {
                    final int min = 0;
                    final int max = servers;
                    // Equivalent to nextInt(size). With 3 servers, max is 2 and the index falls in
                    // 0..2.
                    final int random = new Random().nextInt((max - min) + 1) + min;

                    randomServer = serverList.get(random);
                    testServerList = randomServer.isConnectionFailed()
                            || (cache.getString("pre_network", "").equals("Du") && randomServer.getType().equals("Etisalat"))
                            || (cache.getString("pre_network", "").equals("Etisalat") && randomServer.getType().equals("Du"));
                }
                return randomServer;
            }

        } catch (Exception ex) {
            return null;
        }
        return null;
    }


    /**
     * Passes the profile UUID as a string extra keyed by the package name plus ".UUID", and leaves
     * starting the VPN to GrantPermissionsActivity.
     */
    private void startVPN(VpnProfile profile) {

        Intent intent = new Intent(getActivity(), GrantPermissionsActivity.class);
        intent.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Reacts to the message extra: "Error" fails over to another server, "Success" does nothing,
     * and other messages are ignored.
     */
    protected class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            // handle reported errors
            if ("app.onionvpn.VPN_ERRORS".equals(intent.getAction())) {

                // The type defaults to 2 and is only logged.
                int errorType = intent.getIntExtra("app.ringer.EXTRA_TYPE", 2);
                String errorMessage = intent.getStringExtra("com.ringer.EXTRA_MESSAGE");
                Log.i(TAG, "onReceive: Handle errors: " + errorMessage + " TYPE: " + errorType);
                switch (errorMessage) {
                    case "Error":
                        RemoveServerAndReconnect();
                        break;
                    case "Success":
                        break;

                }
            }

        }
    }


}
