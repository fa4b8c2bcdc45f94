/*
 * A single Robolectric test starts whichever activity the manifest marks as the launcher and
 * writes its visible views to standard output. It asserts nothing, so it fails only if resolving
 * or starting the activity throws.
 */
package com.raltelio.talkalarmclock.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app under Robolectric: Robolectric creates the manifest's
 * Application (Globals); this resolves the launcher activity, takes it through create, start and
 * resume, lets the main looper run, and prints what the screen shows, top to bottom.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app's own launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Loads the class that the manifest names and checks that it is an Activity before
        // building it.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE stops the walk, so nothing
     * inside a hidden group is printed. Text views with empty text print nothing, but their
     * children are still visited.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested first because it is also a TextView; a switch therefore prints
        // [on] or [off] instead of its label.
        if (view instanceof CompoundButton) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
