/*
 * The app in its host: Robolectric starts the manifest's launcher activity with the manifest's
 * Application class, as Android would, waits for its lists to load and prints what the main screen
 * shows. Run with: mvn -q test-compile exec:exec@start
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ixsania.colonycounter.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            // The lists load in background tasks that post their results to the main thread.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Application: " + app.getClass().getName());
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.plateset_toolbar);
            System.out.println("Screen: " + main.getName() + ", title \"" + toolbar.getTitle() + "\"");
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.plateset_recycler_view);
            System.out.println("Plate sets: " + list.getAdapter().getItemCount());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + text(list, i, R.id.plateset_list_item_name)
                        + " | " + text(list, i, R.id.plateset_list_item_date)
                        + " | " + text(list, i, R.id.plateset_list_item_count));
            }
        }

        private static CharSequence text(RecyclerView list, int row, int id) {
            return ((TextView) list.getChildAt(row).findViewById(id)).getText();
        }
    }
}
