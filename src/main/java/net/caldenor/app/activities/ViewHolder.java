/*
 * Caches the row views of an IP list item; each layout fills only its own fields, so the rest stay
 * null.
 */
package net.caldenor.app.activities;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

class ViewHolder {
    public CheckBox chkbox;
    public TextView ip;
    public TextView idnum;
    public TextView status;
    public TextView remain_day;
    public TextView use_time;
    public TextView computer;
    public Button ip_change_btn;
    public TextView sub_id;
}
