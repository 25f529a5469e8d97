package app.obmeria.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.obmeria.R;

/**
 * The binding that data binding generates for layout onion_fragment_connect, written by hand: one
 * field a view with an id.
 */
public class OnionFragmentConnectBinding extends ViewDataBinding {

    public final LinearLayout mainLayout;
    public final EditText tvUserName;
    public final EditText tvPassword;
    public final ImageButton ibPassword;
    public final Button btnConnectDisconnect;
    public final TextView tvStatus;
    public final ImageView imgconnect;
    public final TextView speedtextd;
    public final TextView speedtextu;
    public final TextView expiryview;
    public final TextView txtremaindays;
    public final TextView txtversion;
    public final RadioGroup rgNetwork;
    public final RadioButton rbDu;
    public final RadioButton rbEtisalat;

    public OnionFragmentConnectBinding(View root) {
        super(root);
        mainLayout = root.findViewById(R.id.mainLayout);
        tvUserName = root.findViewById(R.id.tvUserName);
        tvPassword = root.findViewById(R.id.tvPassword);
        ibPassword = root.findViewById(R.id.ibPassword);
        btnConnectDisconnect = root.findViewById(R.id.btnConnectDisconnect);
        tvStatus = root.findViewById(R.id.tvStatus);
        imgconnect = root.findViewById(R.id.imgconnect);
        speedtextd = root.findViewById(R.id.speedtextd);
        speedtextu = root.findViewById(R.id.speedtextu);
        expiryview = root.findViewById(R.id.expiryview);
        txtremaindays = root.findViewById(R.id.txtremaindays);
        txtversion = root.findViewById(R.id.txtversion);
        rgNetwork = root.findViewById(R.id.rgNetwork);
        rbDu = root.findViewById(R.id.rbDu);
        rbEtisalat = root.findViewById(R.id.rbEtisalat);
    }
}
