package app.obmeria.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.obmeria.core.OpenVpnService;

/**
 * Asks the user's consent to run a VPN, then starts OpenVpnService with the profile whose UUID
 * came in extra "<package name>.UUID", and closes.
 */
public class GrantPermissionsActivity extends Activity {

    private static final int REQUEST_VPN_CONSENT = 1;

    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", mUUID);
            startService(intent);
        }
        finish();
    }
}
