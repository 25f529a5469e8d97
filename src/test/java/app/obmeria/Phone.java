package app.obmeria;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.obmeria.ui.activities.OMainActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the phone under Robolectric. Opens the main screen, loads stubs/firestore.json
 * into the Firestore stand-in, prints the screen, then takes commands from standard input, one a
 * line: type <view id> <text>, tap <view id>, wait <seconds>, set <collection>/<document> <json>,
 * back, screen. Run it with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.obmeria.Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private Host host;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, OMainActivity.class));
        Map<String, Map<String, Object>> documents;
        try (FileReader reader = new FileReader("stubs/firestore.json")) {
            documents = new Gson().fromJson(reader, Map.class);
        }
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            set(document.getKey(), document.getValue());
        }
        host.run();
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "type":
                    ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "tap":
                    view(words[1]).performClick();
                    break;
                case "wait":
                    host.waitFor(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
                    break;
                case "set":
                    set(words[1], new Gson().fromJson(words[2], Map.class));
                    break;
                case "back":
                    host.front.onBackPressed();
                    break;
                case "screen":
                    screen();
                    break;
                default:
                    System.out.println("commands: type <id> <text>, tap <id>, wait <s>, set <path> <json>, back, screen");
            }
            host.run();
        }
    }

    @SuppressWarnings("unchecked")
    private static void set(String path, Map<String, Object> fields) {
        String[] parts = path.split("/");
        FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]).set(fields);
    }

    private View view(String id) {
        return host.front.findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName()));
    }

    private void screen() {
        if (host.front.isFinishing()) {
            System.out.println("(the screen is closed)");
        } else {
            print(host.front.getWindow().getDecorView());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String line = host.app.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                        : text.getTransformationMethod().getTransformation(text.getText(), text);
                line += " \"" + shown + "\"";
            }
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                line += " checked";
            }
            System.out.println("  " + line + (view.isEnabled() ? "" : " disabled"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
