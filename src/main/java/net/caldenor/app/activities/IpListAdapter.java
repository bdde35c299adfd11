/*
 * Backs a ListView of IP entries whose row layout and decorations depend on a service type fixed
 * at construction. "dynamic" and "dynamic_tongsinsa" share one layout, "premium" has its own, and
 * any other value uses the static layout. Callers append rows through the add methods, and getView
 * binds each IPListItem to a cached ViewHolder, colouring the row and hiding the change button
 * according to its status string. A tap on a row's change button reaches the ListBtnClickListener
 * as that row's position, which getItem or setCheckItem can then resolve.
 */
package net.caldenor.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.caldenor.app.R;

class IpListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Receives the row position from onClick; when it is null, button taps are ignored.
     */
    private final ListBtnClickListener listBtnClickListener;
    private Context mContext = null;
    /**
     * Chosen once per adapter, so every recycled row already has the layout this type needs;
     * getView compares it ignoring case.
     */
    private String service_type = "";
    /**
     * Rows in display order; an index here is the position passed to getView and reported by the
     * button listener.
     */
    private ArrayList<IPListItem> ip_list_arr = new ArrayList<IPListItem>();

    public IpListAdapter(Context mContext, String service_type, ListBtnClickListener listBtnClickListener) {
        this.mContext = mContext;
        this.service_type = service_type;
        this.listBtnClickListener = listBtnClickListener;
    }

    @Override
    public int getCount() {
        return this.ip_list_arr.size();
    }

    @Override
    public Object getItem(int position) {
        return this.ip_list_arr.get(position);
    }

    /**
     * Resolves the IP through searchPosition and returns null when no row matches, rather than
     * failing as the position overload does.
     */
    public Object getItem(String ip) {
        int position = searchPosition(ip);

        if (position >= 0)
            return this.ip_list_arr.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return this.ip_list_arr.get(position).hashCode();
    }

    /**
     * Linear scan returning the first row whose IP equals the argument ignoring case, or -1 when
     * none does; with duplicate IPs the later rows are never found.
     */
    public int searchPosition(String ip) {
        for (int i = 0; i < this.ip_list_arr.size(); i++) {
            if (this.ip_list_arr.get(i).getIp().equalsIgnoreCase(ip)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the model flag; the checkbox and the list's check state pick it up on the next
     * getView.
     */
    public void setCheckItem(int position, boolean flag) {
        IPListItem item = this.ip_list_arr.get(position);
        if (item != null) {
            item.setSelected(flag);
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int pos = position;
        ViewHolder holder;
        IPListItem item = this.ip_list_arr.get(position);

        // A row is inflated only when there is no view to recycle; the holder is stored as the
        // view's tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                convertView = inflater.inflate(R.layout.iplist_dynamic_item, null);
                holder.chkbox = convertView.findViewById(R.id.ip_chk);
                holder.ip = convertView.findViewById(R.id.ip);
                holder.status = convertView.findViewById(R.id.status);
                holder.use_time = convertView.findViewById(R.id.use_time);
                holder.ip_change_btn = convertView.findViewById(R.id.ip_change_btn);
            } else if (service_type.equalsIgnoreCase("premium")) {
                convertView = inflater.inflate(R.layout.iplist_premium_item, null);
                holder.chkbox = convertView.findViewById(R.id.ip_chk);
                holder.ip = convertView.findViewById(R.id.ip);
                holder.sub_id = convertView.findViewById(R.id.sub_id);
                holder.status = convertView.findViewById(R.id.status);
                holder.remain_day = convertView.findViewById(R.id.remain_day);
                holder.computer = convertView.findViewById(R.id.computer);
                holder.ip_change_btn = convertView.findViewById(R.id.ip_change_btn);
            }
            else {
                convertView = inflater.inflate(R.layout.iplist_static_item, null);
                holder.chkbox = convertView.findViewById(R.id.ip_chk);
                holder.ip = convertView.findViewById(R.id.ip);
                holder.idnum = convertView.findViewById(R.id.idnum);
                holder.status = convertView.findViewById(R.id.status);
                holder.remain_day = convertView.findViewById(R.id.remain_day);
                holder.computer = convertView.findViewById(R.id.computer);
                holder.ip_change_btn = convertView.findViewById(R.id.ip_change_btn);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The checkbox neither takes focus nor handles clicks, so touches reach the list row and
        // its shown state comes from item.isSelected(), which also drives the ListView's own check
        // state.
        holder.chkbox.setFocusable(false);
        holder.chkbox.setClickable(false);
        ((ListView) parent).setItemChecked(pos, item.isSelected());
        holder.chkbox.setChecked(item.isSelected());
        holder.ip.setText(item.getIp());
        holder.status.setText(item.getStatus());
        // The position travels in the button's tag, so the single shared onClick can tell which
        // row was tapped.
        holder.ip_change_btn.setTag(position);
        holder.ip_change_btn.setFocusable(false);
        holder.ip_change_btn.setOnClickListener(this);
        // Reset on every bind because a recycled view keeps the background of the row it showed
        // before.
        convertView.setBackgroundColor(Color.TRANSPARENT);

        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
            holder.use_time.setText(item.getUse_time());
            // A non-empty use time gives a dynamic row the secondary background; the change button
            // is hidden when the status is 사용중.
            if (!item.getUse_time().isEmpty())
                convertView.setBackgroundResource(R.color.md_theme_secondaryFixed);
            holder.ip_change_btn.setVisibility(View.VISIBLE);
            if (item.getStatus().equalsIgnoreCase("사용중"))
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
        } else {
            if (service_type.equalsIgnoreCase("premium")) {
                holder.sub_id.setText(item.getSub_id());
                holder.remain_day.setText(item.getRemain_day());
                holder.computer.setText(item.getComputer());
                holder.ip_change_btn.setVisibility(View.VISIBLE);
                // A 불가 status hides the button and marks the row with the secondary colour; 사용중
                // only hides the button here, since its colour is applied after these branches.
                if (item.getStatus().equalsIgnoreCase("불가")) {
                    holder.ip_change_btn.setVisibility(View.INVISIBLE);
                    convertView.setBackgroundResource(R.color.md_theme_secondaryFixed);
                }
                else if (item.getStatus().equalsIgnoreCase("사용중"))
                    holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
            else {
                // Only the type "static" (ignoring case) sets the id number, prefixed with "@", so
                // an id of 42 is shown as "@42".
                if ((service_type).equalsIgnoreCase("static"))
                    holder.idnum.setText("@" + item.getIdnum());
                holder.remain_day.setText(item.getRemain_day());
                holder.computer.setText(item.getComputer());
                holder.ip_change_btn.setVisibility(View.VISIBLE);
                if (item.getStatus().equalsIgnoreCase("불가")) {
                    holder.ip_change_btn.setVisibility(View.INVISIBLE);
                    convertView.setBackgroundResource(R.color.md_theme_secondaryFixed);
                }
                else if (item.getStatus().equalsIgnoreCase("사용중"))
                    holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        }

        // Applied last, so a 사용중 row always ends with the tertiary colour; a dynamic row with a
        // use time and status 사용중 loses the secondary colour set above.
        if (item.getStatus().equalsIgnoreCase("사용중"))
            convertView.setBackgroundResource(R.color.md_theme_tertiaryFixed);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView is a boxed Integer, so the cast yields the row position.
        if (listBtnClickListener != null) {
            listBtnClickListener.onListBtnClick((int) v.getTag());
        }
    }

    /**
     * Each add method appends one row, fills only the fields its layout shows, and sends no change
     * notice, so the caller must notify the list after a batch.
     */
    public void addDynamicItem(boolean select, String ip, String status, String use_time) {
        IPListItem item = new IPListItem();
        item.setSelected(select);
        item.setIp(ip);
        item.setStatus(status);
        item.setUse_time(use_time);
        this.ip_list_arr.add(item);
    }

    public void addStaticItem(boolean select, String ip, int idnum, String status, String remain_day, String computer) {
        IPListItem item = new IPListItem();
        item.setSelected(select);
        item.setIp(ip);
        item.setIdnum(idnum);
        item.setStatus(status);
        item.setRemain_day(remain_day);
        item.setComputer(computer);
        this.ip_list_arr.add(item);
    }

    public void addPremiumItem(boolean select, String ip, String subId, String status, String remain_day, String computer) {
        IPListItem item = new IPListItem();
        item.setSelected(select);
        item.setIp(ip);
        item.setSub_id(subId);
        item.setStatus(status);
        item.setRemain_day(remain_day);
        item.setComputer(computer);
        this.ip_list_arr.add(item);
    }

    public void clearItem() {
        this.ip_list_arr.clear();
    }

    /**
     * Implemented by the owner to act on a row's change button, given that row's position.
     */
    public interface ListBtnClickListener {
        void onListBtnClick(int position);
    }
}
