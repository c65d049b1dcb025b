/*
 * Installs two ordinary apps and one with FLAG_SYSTEM, then launches the main activity through
 * Phone. It prints the title, the state and label of the top switches, and one line per app row
 * with its name, package, and the roam, mobile and wifi boxes. System apps are told apart by their
 * name color.
 */
package dev.ZallaNix.XposedFirewall;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, over a few installed apps, and prints what the main screen
 * shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static String box(MainActivity activity, int id) {
        CompoundButton button = activity.findViewById(id);
        // Gives the checked state and then the label, for example "[x] Firewall".
        return (button.isChecked() ? "[x] " : "[ ] ") + button.getText();
    }

    @Test
    public void mainScreen() {
        Phone phone = new Phone();
        phone.install("com.example.mail", "Mail", 10101, 0);
        phone.install("com.example.game", "Game", 10102, 0);
        // FLAG_SYSTEM marks this app as a system app, so its row shows the system-app marker.
        phone.install("com.android.phone", "Phone", 1001, ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = phone.launch();

        System.out.println("== " + activity.getTitle());
        for (int id : new int[]{R.id.firewall, R.id.mode_vpn, R.id.mode_root, R.id.mode_xposed, R.id.filter}) {
            System.out.println(box(activity, id));
        }
        RecyclerView list = activity.findViewById(R.id.apps);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The activity is already set up, so every adapter position has a laid-out view
            // holder.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(R.id.name);
            StringBuilder line = new StringBuilder(name.getText() + " " + ((TextView) row.findViewById(R.id.pkg_name)).getText());
            for (int id : new int[]{R.id.roam, R.id.mobile, R.id.wifi}) {
                CheckBox check = row.findViewById(id);
                line.append(check.isChecked() ? "  [x] " : "  [ ] ").append(check.getText());
            }
            // A name text color other than -1 is taken as the mark of a system app.
            if (name.getCurrentTextColor() != -1) {
                line.append("  (system app)");
            }
            System.out.println(line);
        }
    }
}
