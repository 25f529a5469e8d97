package app.obmeria.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Util {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Whole days from now until the given time, a part of a day counting as one; negative once it
     * has passed.
     */
    public static int getRemainingDays(long expiryMillis) {
        return (int) Math.ceil((expiryMillis - System.currentTimeMillis()) / (double) DAY_MILLIS);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void showToastMsg(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
