/*
 * Keeps the floating add button clear of the ad area whenever the ad container's layout changes.
 * On each pass it reads the container's height into the activity. When that height is nonzero, it
 * resets the ad_view_waku frame's size and saves the height to preferences. It then adds the
 * heights of ad_view_yohaku and ad_view_waku into the activity's adAreaHeight and sets the
 * button's bottom margin from that value.
 */
package app.alarm.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.raltelio.talkalarmclock.MainActivity;
import com.raltelio.talkalarmclock.R;

public class AdLayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public AdLayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A height of zero skips both the frame reset and the save, so the stored preference keeps
        // its earlier value.
        activity.adFrameHeight = activity.adContainer.getHeight();
        if(activity.adFrameHeight!=0){
            activity.findViewById(R.id.ad_view_waku).setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            // The height is read again after the frame's layout params are replaced, and this
            // second reading is the one saved.
            activity.adFrameHeight = activity.adContainer.getHeight();
            activity.prefsEditor.putInt("ad_view_waku_height", activity.adFrameHeight);
            // commit() writes synchronously before the listener goes on.
            activity.prefsEditor.commit();
        }
        // This runs on every pass, even when the height was zero, using whatever heights the two
        // views report now.
        activity.adAreaHeight = activity.findViewById(R.id.ad_view_yohaku).getHeight()
                +activity.findViewById(R.id.ad_view_waku).getHeight();
        // Keep the add button above the ad area
        FloatingActionButton fab =  activity.findViewById(R.id.add_btn);
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        // The two bottomMargin terms cancel, so the margin is always adAreaHeight + 15, e.g.
        // 40 + 110 + 15 = 165, and it does not grow over repeated layout passes.
        mlp.setMargins(
                mlp.leftMargin, mlp.topMargin, mlp.rightMargin,
                mlp.bottomMargin+activity.adAreaHeight-mlp.bottomMargin+15);
        // The margins are changed on the params object, so they must be set back on the button to
        // take effect.
        fab.setLayoutParams(mlp);
    }
}
