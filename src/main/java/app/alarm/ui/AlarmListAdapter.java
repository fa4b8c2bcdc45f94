/*
 * Feeds a RecyclerView with one row per AlarmItem in alarms, filling each row's texts and switch
 * from that item and coloring the row by whether it is enabled. The constructor picks
 * storageContext and opens the default preferences and an editor on it. The listener objects built
 * in onBindViewHolder receive this adapter and the holder, so they can reach these shared fields.
 * onCreateViewHolder inflates alarm_row, and AlarmViewHolder looks its views up once, so binding
 * only sets values and listeners. showDbErrorDialog shows a one-button dialog on the context
 * field, which must be assigned before it is called.
 */
package app.alarm.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.util.ArrayList;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {

    /**
     * Backing list: its size is the row count, and each bind reads the item at the holder's
     * adapter position.
     */
    public ArrayList<AlarmItem> alarms;
    public ContentValues values;
    public SQLiteDatabase database;
    public AlarmCallback listener;
    public Context storageContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public boolean binding;
    public long changedRows;
    public Integer templateId;

    /**
     * Owner of the error dialog only; the constructor does not set it.
     */
    public Context context;

    public AlarmListAdapter(ArrayList<AlarmItem> alarms) {
        this.alarms = alarms;
        // Uses Globals.storageContext on API 24 (N) and later and Globals.appContext before it;
        // prefs and prefsEditor are opened on whichever is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = Globals.storageContext;
        } else {
            storageContext = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor = prefs.edit();
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        // Set while the row is being filled so switch callbacks can tell it apart from user input
        binding = true;
        // The old listener is removed before setChecked, so restoring a recycled row's state does
        // not fire the previous row's AlarmSwitchListener as if the user had toggled it.
        holder.alarmSwitch.setOnCheckedChangeListener(null);
        holder.alarmSwitch.setChecked(alarms.get(holder.getAdapterPosition()).enabled);
        holder.periodLabel.setText(alarms.get(holder.getAdapterPosition()).periodText);
        holder.timeText.setText(alarms.get(holder.getAdapterPosition()).timeText);
        holder.ampmText.setText(alarms.get(holder.getAdapterPosition()).ampmText);
        holder.nameText.setText(alarms.get(holder.getAdapterPosition()).alarmName);
        holder.weekText.setText(alarms.get(holder.getAdapterPosition()).weekText);
        // Color follows the switch state just set: enabled rows use font_color and disabled rows
        // use grayOutColor, on all five text views.
        if(holder.alarmSwitch.isChecked()){
            holder.periodLabel.setTextColor(Globals.appContext.getResources().getColor(R.color.font_color));
            holder.timeText.setTextColor(Globals.appContext.getResources().getColor(R.color.font_color));
            holder.ampmText.setTextColor(Globals.appContext.getResources().getColor(R.color.font_color));
            holder.nameText.setTextColor(Globals.appContext.getResources().getColor(R.color.font_color));
            holder.weekText.setTextColor(Globals.appContext.getResources().getColor(R.color.font_color));
        }else{
            holder.periodLabel.setTextColor(Globals.appContext.getResources().getColor(R.color.grayOutColor));
            holder.timeText.setTextColor(Globals.appContext.getResources().getColor(R.color.grayOutColor));
            holder.ampmText.setTextColor(Globals.appContext.getResources().getColor(R.color.grayOutColor));
            holder.nameText.setTextColor(Globals.appContext.getResources().getColor(R.color.grayOutColor));
            holder.weekText.setTextColor(Globals.appContext.getResources().getColor(R.color.grayOutColor));
        }

        // Each bind creates new listener objects carrying this adapter and the holder; the click,
        // long-click and switch listeners replace the ones from the row's earlier bind, while the
        // pre-draw listener is added to the view tree observer.
        holder.nameText.getViewTreeObserver().addOnPreDrawListener(new GravityPreDrawListener(this, holder));
        holder.rowLayout.setOnClickListener(new AlarmClickListener(this, holder));
        holder.rowLayout.setOnLongClickListener(new AlarmLongClickListener(this, holder));
        holder.menuButton.setOnClickListener(new PopupMenuClickListener(this, holder));
        // Attached only after setChecked, so this listener sees only changes made after the row is
        // filled.
        holder.alarmSwitch.setOnCheckedChangeListener(new AlarmSwitchListener(this, holder));
        binding = false;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater =  LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the layout params declared in alarm_row apply.
        View view = inflater.inflate(R.layout.alarm_row, parent, false);
        return new AlarmViewHolder(view);
    }

    // ViewHolder
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {

        /**
         * View references found once in the constructor, so each bind avoids findViewById lookups.
         */
        public LinearLayout rowLayout;
        public Switch alarmSwitch;
        public TextView periodLabel, timeText, ampmText, nameText, weekText;
        public ImageButton menuButton;

        public AlarmViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.row_layout);
            alarmSwitch = itemView.findViewById(R.id.sw_alarm);
            periodLabel = itemView.findViewById(R.id.t_gozengogo);
            timeText = itemView.findViewById(R.id.t_time);
            ampmText = itemView.findViewById(R.id.t_ampm);
            nameText = itemView.findViewById(R.id.t_alarm_name);
            weekText = itemView.findViewById(R.id.t_week);
            menuButton = itemView.findViewById(R.id.ib_menu);
        }
    }

    /**
     * Cancelable dialog with the db_err title and message; the OK listener is empty, so pressing
     * it only closes the dialog.
     */
    public final void showDbErrorDialog() {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(context, R.style.Dialog);
        alertDialog.setTitle(R.string.db_err_title);
        alertDialog.setMessage(R.string.db_err_message);
        alertDialog.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            } });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Declares no methods; the listener field holds an instance of it.
     */
    public interface AlarmCallback {
    }
}
