// Stand-in for the support library's AppCompatActivity: a platform Activity whose support
// fragment manager wraps the platform one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /**
     * A new wrapper each call, unlike the support library, which keeps one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
