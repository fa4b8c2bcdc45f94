/*
 * Handles the item chosen in one alarm row's popup menu. It maps the item to a message and to a
 * dialog listener that receives this object, then shows an OK/Cancel dialog. Only OK runs the
 * action, and the chosen listener reads adapter and position back from here.
 */
package app.alarm.ui;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.raltelio.talkalarmclock.R;

public class AlarmMenuItemClickListener
    implements PopupMenu.OnMenuItemClickListener {

    /**
     * Both values are fixed when the row's menu is built. Later changes to the list do not update
     * position.
     */
    public final AlarmListAdapter adapter;
    public final int position;

    public AlarmMenuItemClickListener(AlarmListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Asks for confirmation of the chosen action; the action itself runs from the dialog's OK
     * button. adapter.context was set by the menu button's click.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int message;
        DialogInterface.OnClickListener listener;
        // Three ids are recognised. Any other item returns false, which reports the click as not
        // handled, and no dialog is shown.
        int id = item.getItemId();
        if (id == R.id.popup_preview) {
            // プレビュー
            message = R.string.preview_message;
            listener = new AlarmPreviewClickListener(this);
        } else if (id == R.id.popup_save) {
            // テンプレートとして保存
            message = R.string.template_message;
            listener = new AlarmSaveClickListener(this);
        } else if (id == R.id.popup_delete) {
            // 削除
            message = R.string.delete_message;
            listener = new AlarmDeleteClickListener(this);
        } else {
            return false;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context, R.style.Dialog);
        builder.setTitle(item.getTitle());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_name, listener);
        // Cancel has no listener. It, a back press or an outside tap (setCancelable(true)) only
        // closes the dialog and changes nothing.
        builder.setNegativeButton(R.string.cancel_name, null);
        builder.setCancelable(true);
        builder.show();
        return true;
    }

}
