/*
 * Shows the user's VPN IP addresses and lets them change which IP is in use by calling the bound
 * OpenVPNService through its AIDL interface. onCreateView reads the account settings into static
 * fields and uses isUseSingleIP to pick a single-IP layout or a multi-IP list layout.
 * onViewCreated wires the buttons, and only the list layout gets the list, selection and change
 * controls. onStart binds the service, and onServiceConnected registers mCallback and asks for the
 * IP list. The service then pushes list rebuilds and status changes through mCallback, which
 * applies them on the UI thread. Checked IPs are kept in checked_ip_list and sent to the service
 * after each change.
 */
package net.caldenor.app.activities;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.chip.Chip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.IOpenVPNServiceInternal;
import net.caldenor.app.core.IOpenVPNServiceInternalCallback;
import net.caldenor.app.core.CaldenorClientApplication;
import net.caldenor.app.core.OpenVPNService;
import net.caldenor.app.core.Util;

/**
 * Also implements getFragmentInfo, so the host can ask the connected service for account details,
 * and IpListAdapter.ListBtnClickListener, so a row's button can request its IP.
 */
public class IpUseFragment extends Fragment implements getFragmentInfo, IpListAdapter.ListBtnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These are static, so every instance of the fragment shares them, and the last onCreateView
     * to run sets them. service_type and userid must be set before isUseSingleIP or any listener
     * that reads them runs.
     */
    private static String userid;
    private static String password;
    private static String service_type;
    private static String dynamic_product_name;
    private static String dynamic_product;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private Button auto_change_set_btn;
    private Button logout_btn;
    private Button ip_change_btn;
    private Button info_view_btn;
    private CheckBox all_select_btn;
    private Chip random_select_btn;
    private Chip use_time_init_btn;
    private ListView ip_list;
    private IpListAdapter ip_list_adapter;

    private TextView current_ip_view;
    private Chronometer connected_time_view;
    /**
     * Holds the IPs the user has checked. It is sent whole to the service with setCheckedIPList
     * and is replaced by the service's copy in onServiceConnected.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();

    private TextView current_service_type = null;
    private TextView current_vpn_start_time = null;

    /**
     * Holds the IP the service reports as in use, or empty after manageClosed. setIPList and
     * use_ip_success compare rows against it to mark the row in use and to scroll the list to it.
     */
    private String current_use_ip = "";
    public IpUseFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment IpUseFragment.
     */
    public static IpUseFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle so the framework can restore them when it recreates the
        // fragment. onCreate reads them back into mParam1 and mParam2.
        IpUseFragment fragment = new IpUseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The START_SERVICE action lets the service tell this bind apart from others.
        // BIND_AUTO_CREATE starts the service if it is not running, and mConnection receives the
        // binder once it is ready.
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the bindService in onStart. The stop must follow a start in the same
        // activity. Unbinding does not call onServiceDisconnected, so the callback is
        // unregistered here; onServiceConnected registers it again after the next start.
        if(mService!=null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The account settings are loaded here, before any layout is chosen, because isUseSingleIP
        // reads service_type and userid from them.
        userid = ConfigManager.getInstance(getActivity().getApplicationContext()).getUserid();
        password = ConfigManager.getInstance(getActivity().getApplicationContext()).getPassword();
        service_type = ConfigManager.getInstance(getActivity().getApplicationContext()).getServiceType();

        dynamic_product_name = ConfigManager.getInstance(getActivity().getApplicationContext()).getDynamicProductName();
        dynamic_product = ConfigManager.getInstance(getActivity().getApplicationContext()).getDynamicProduct();


        // The single-IP layout has no IP list, so onViewCreated skips all list wiring for it.
        if(isUseSingleIP()){
            return inflater.inflate(R.layout.fragment_single_ip_use, container, false);
        }else{
            return inflater.inflate(R.layout.fragment_ip_use, container, false);
        }

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    mainActivityUtil main_act_util;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must implement mainActivityUtil, or this cast throws
        // ClassCastException. The auto-change and info buttons use it to open dialogs.
        main_act_util = (mainActivityUtil)getActivity();

        logout_btn = (Button)view.findViewById(R.id.logout_btn);
        info_view_btn = (Button)view.findViewById(R.id.info_view_btn);
        ip_change_btn = (Button)view.findViewById(R.id.ip_change_btn);
        auto_change_set_btn = (Button)view.findViewById(R.id.auto_change_set_btn);
        all_select_btn = (CheckBox)view.findViewById(R.id.all_select_btn);

        random_select_btn = (Chip)view.findViewById(R.id.random_select_btn);
        use_time_init_btn = (Chip) view.findViewById(R.id.use_time_init_btn);
        current_ip_view = (TextView)view.findViewById(R.id.current_ip_view);
        connected_time_view = (Chronometer)view.findViewById(R.id.connected_time_view);
        current_service_type = (TextView)view.findViewById(R.id.service_type);
        current_vpn_start_time = (TextView)view.findViewById(R.id.connected_start_time);

        // The IP list, the select-all box, the change button and the per-type chips are wired only
        // in the multi-IP layout. The logout button below is wired in both layouts.
        if(!isUseSingleIP()) {
            ip_list_adapter = new IpListAdapter(getActivity().getApplicationContext(), service_type, this);
            ip_list = (ListView) view.findViewById(R.id.ip_list);
            // Multiple-choice mode lets many rows be checked at once. The row checkboxes still
            // hold the visible state, through setCheckItem on the adapter.
            ip_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ip_list.setAdapter(ip_list_adapter);

            ip_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ip_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // A row click toggles the row's checkbox, whose new state decides whether the
                    // IP is added or removed. The contains check keeps checked_ip_list free of
                    // duplicates.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.ip_chk);
                    cb.toggle();
                    if (cb.isChecked()) {
                        ip_list_adapter.setCheckItem(position, true);
                        String ip = ((IPListItem) ip_list_adapter.getItem(position)).getIp();
                        if (!checked_ip_list.contains(ip)) checked_ip_list.add(ip);
                    } else {
                        ip_list_adapter.setCheckItem(position, false);
                        String ip = ((IPListItem) ip_list_adapter.getItem(position)).getIp();
                        checked_ip_list.remove(ip);
                    }

                    // The service gets the full list after every toggle, not a delta, so its copy
                    // always matches this one. If the service is not connected, only the local
                    // list changes.
                    if (mService != null) {
                        try {
                            mService.setCheckedIPList(checked_ip_list);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            all_select_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking the box rebuilds checked_ip_list from every adapter row. Clearing
                    // it first keeps duplicates out. Unchecking empties the list and unchecks
                    // every row, and the label switches to the opposite action.
                    if (all_select_btn.isChecked()) {
                        checked_ip_list.clear();
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                            checked_ip_list.add(item.getIp());
                            ip_list_adapter.setCheckItem(i, true);
                        }
                        all_select_btn.setText("모두해제");
                    } else {
                        checked_ip_list.clear();
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            ip_list_adapter.setCheckItem(i, false);
                        }
                        all_select_btn.setText("모두선택");
                    }

                    // The rows are redrawn only after every setCheckItem call, so the whole list
                    // refreshes once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ip_list_adapter.notifyDataSetChanged();
                        }
                    });

                    // The service receives the new selection, either all IPs or none, just as it
                    // does after a single row click.
                    if (mService != null) {
                        try {
                            mService.setCheckedIPList(checked_ip_list);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            ip_change_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If nothing is checked, the user sees a toast and no request is sent.
                    if (checked_ip_list.size() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), "선택한 아이피가 없습니다.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // With one row or none there is no other IP to switch to, so the request is
                    // skipped without a message.
                    if (ip_list_adapter.getCount() <= 1) return;

                    if (mService != null) {
                        try {
                            // No IPs are passed here, because the service uses the checked list it
                            // last received through setCheckedIPList.
                            mService.checked_ip_change_request();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }


            });

            // The random-select and reset-use-time chips appear only for the two dynamic service
            // types. Premium and every other type hide them.
            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                random_select_btn.setVisibility(View.VISIBLE);
                use_time_init_btn.setVisibility(View.VISIBLE);
                random_select_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The service picks the IPs. The result returns through
                            // mCallback.setIPList, which rebuilds the rows.
                            if (mService != null) mService.request_random_SetIPList();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });

                use_time_init_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService != null) {
                            try {
                                // The service clears its stored use history. The loop below then
                                // blanks each row's use time here, so the list changes at once
                                // without waiting for a new list from the service.
                                mService.setClearUseHistory();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                            item.setUse_time("");
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ip_list_adapter.notifyDataSetChanged();
                            }
                        });

                    }
                });
            } else if (service_type.equalsIgnoreCase("premium")) {
                // INVISIBLE keeps the chips' space in the layout, unlike GONE, so the rows around
                // them do not move.
                random_select_btn.setVisibility(View.INVISIBLE);
                use_time_init_btn.setVisibility(View.INVISIBLE);

            } else {
                random_select_btn.setVisibility(View.INVISIBLE);
                use_time_init_btn.setVisibility(View.INVISIBLE);

            }

            auto_change_set_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the auto-change settings is left to the host activity through
                    // mainActivityUtil.
                    main_act_util.view_auto_change_dialog();

                }
            });

            info_view_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These locals shadow the fields of the same names. Without a service
                    // connection, or after a RemoteException partway through, the dialog shows
                    // zeros and empty strings for the values not yet read.
                    long vpn_start_time = 0;
                    long connected_time = 0;
                    String current_use_ip = "";
                    String service_type = "";
                    String dynamic_product_name = "";

                    long dynamic_expire_time = 0;

                    if (mService != null) {
                        try {
                            vpn_start_time = mService.getVpnStartTime();
                            connected_time = mService.getVpnElapseTime();
                            current_use_ip = mService.getCurrentUseIP();
                            dynamic_product_name = mService.getDynamicProductName();
                            dynamic_expire_time = mService.getVpnDynamicExpireTime();
                            service_type = mService.getServiceType();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // All six values are read from the service at the moment of the click, not
                    // from the fields loaded at view creation.
                    main_act_util.view_info_dialog(vpn_start_time, connected_time, current_use_ip, service_type, dynamic_product_name, dynamic_expire_time);
                }
            });
        }

        // The logout button exists in both layouts, so it is wired outside the multi-IP block.
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Until onServiceConnected runs there is no service to stop.
                    if(mService!=null) mService.stopVPN(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * This is null until onServiceConnected runs, and it is null again after
     * onServiceDisconnected. Every use checks it first.
     */
    private IOpenVPNServiceInternal mService;

    /**
     * onStart binds and onStop unbinds through this one object, so the same instance must be
     * passed to both calls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            try {
                // Registering first means no list push or status event from the service can be
                // missed between connecting and the requestSetIPList call below.
                mService.registerCallback(mCallback);
                if(mService!=null){
                    if(mService.isVPNConnected()){

                        // In the single-IP layout only the bare IP is shown. The list layout puts
                        // a label before it.
                        current_use_ip = mService.getCurrentUseIP();
                        if(current_use_ip !=null && !current_use_ip.isEmpty()) {
                            if(isUseSingleIP()){
                                current_ip_view.setText(""+current_use_ip);
                            }else {
                                current_ip_view.setText("현재사용IP : " + current_use_ip);

                            }
                        }
                        // The chronometer takes the service's elapsed-time value as its base and
                        // then counts up from it.
                        connected_time_view.setBase(mService.getVpnElapseTime());
                        connected_time_view.start();

                        if(current_service_type!=null){
                            // The application object turns the service's type code into a display
                            // name. This needs getActivity() to be non-null here.
                            String _service_type = ((CaldenorClientApplication)getActivity().getApplicationContext()).getServiceName(mService.getServiceType());
                            current_service_type.setText(_service_type);
                        }
                        if(current_vpn_start_time!=null){
                            // The service's start time is a millisecond timestamp, and it is
                            // formatted in the device's default time zone.
                            SimpleDateFormat connect_date_fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String _connected_date_str = connect_date_fmt.format(mService.getVpnStartTime());
                            current_vpn_start_time.setText(_connected_date_str);
                        }

                        // 이전  체크된 리스트 표시
                        checked_ip_list = (ArrayList<String>) mService.getCheckedIPList();
                        // This asks the service to push the list. The reply comes back through
                        // mCallback.setIPList.
                        mService.requestSetIPList();
                    }
                }
            } catch (RemoteException e) {
                // A failed remote call stops the rest of the setup, so a later step such as the
                // list request may never run.
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            try {
                // After this the service is unusable, so every null check on mService skips its
                // calls until the next bind.
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;

        }
    };

    /**
     * Binder calls may arrive off the UI thread, so every method posts its view changes with
     * runOnUiThread. Each one first returns early when the fragment is detached, and most also
     * return when the adapter is absent, which happens in the single-IP layout.
     */
    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub() {


        @Override
        public void setIPList(List list) throws RemoteException {
            if(getActivity()==null)return;

            if(ip_list_adapter==null)return;

            // Each element is expected to be a HashMap with string-convertible values. Every type
            // uses the keys ip and checked, the dynamic types add use_time, and the others add
            // status, remain_day, computer, and either sub_id or idnum.
            final ArrayList<HashMap> ipMaps = (ArrayList<HashMap>)list;

            // The list rebuild runs on the UI thread, so the adapter is never changed while the
            // ListView is drawing it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.clearItem();
                    for (HashMap map : ipMaps) {
                        // The service sends each IP as a number, and Util.long2ip turns it back
                        // into text. This is the reverse of the ip2long call in onListBtnClick.
                        String ip = Util.long2ip(Long.parseLong(map.get("ip").toString()));

                        boolean bChecked = false;
                        // A missing checked value or one of zero or less leaves the row unchecked.
                        // A value of 1 checks it.
                        if(map.get("checked")!=null && Integer.parseInt(map.get("checked").toString())>0){
                            bChecked = true;
                        }

                        // Dynamic rows show a use time and a status that depends only on whether
                        // the row matches current_use_ip. Premium and static rows take their
                        // status and remaining time from the map.
                        if(service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")){
                            long use_time_value = 0;
                            if(map.get("use_time")!=null) use_time_value = Long.parseLong(map.get("use_time").toString());
                            String use_time = "";
                            // A use_time of zero or less means the IP has never been used, so the
                            // column stays blank.
                            if(use_time_value > 0) use_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(use_time_value);

                            String status = "사용중";
                            // The status starts with the in-use label, and rows whose IP differs
                            // from current_use_ip are changed to the waiting label.
                            if(ip.equalsIgnoreCase(current_use_ip)){
                                status = "사용중";
                            }else{
                                status = "대기";
                            }
                            ip_list_adapter.addDynamicItem(bChecked, ip, status, use_time);
                        }else if(service_type.equalsIgnoreCase("premium")) {
                            // Premium rows are identified by sub_id. The branch after this uses a
                            // numeric idnum instead.
                            String sub_id = map.get("sub_id").toString();

                            int status_value = Integer.parseInt(map.get("status").toString());
                            String status = "";
                            // Status codes 0, 1 and 2 map to three labels. Any other code leaves
                            // the status empty.
                            switch(status_value){
                                case 0:
                                    status = "불가";
                                    break;
                                case 1:
                                    status = "대기";
                                    break;
                                case 2:
                                    status = "사용중";
                                    break;
                            }
                            long expire_time = Long.parseLong(map.get("remain_day").toString());
                            String remain_day = "";
                            if (expire_time == 0) {
                                // hours left until midnight
                                Calendar c = Calendar.getInstance();
                                long current_time = c.getTimeInMillis();
                                // Setting the day of month to one past today, at time 00:00:00,
                                // gives the next midnight. The lenient Calendar rolls it into the
                                // next month or year when needed.
                                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
                                Date d = c.getTime();
                                // The hours come from truncating long division. At 21:30, next
                                // midnight is about 9,000,000 ms away, which divides down to 2, so
                                // the row shows 2 hours, not 2.5.
                                remain_day = ((int) Math.floor((d.getTime() - current_time) / 1000 / 60 / 60)) + " 시간";
                            } else {
                                remain_day = expire_time + " 일";
                            }

                            // A missing computer value shows as blank. Unlike ip and status, this
                            // key is optional.
                            String computer = "";
                            if (map.get("computer") != null) {
                                computer = map.get("computer").toString();
                            }

                            // Checked state, IP, subscription id, status, remaining time and
                            // computer name all go into one premium row.
                            ip_list_adapter.addPremiumItem(bChecked, ip, sub_id, status, remain_day, computer);


                        }else{
                            // Static and all other service types fall through to here and are
                            // identified by a numeric idnum, which must parse as an int.
                            int idnum = Integer.parseInt(map.get("idnum").toString());

                            int status_value = Integer.parseInt(map.get("status").toString());
                            String status = "";
                            switch(status_value){
                                case 0:
                                    status = "불가";
                                    break;
                                case 1:
                                    status = "대기";
                                    break;
                                case 2:
                                    status = "사용중";
                                    break;
                            }

                            // A remain_day of zero means the service ends today, and the hours
                            // until midnight are shown. Any other value is shown as a number of
                            // days.
                            long expire_time = Long.parseLong(map.get("remain_day").toString());

                            String remain_day = "";
                            if (expire_time == 0) {
                                // hours left until midnight
                                Calendar c = Calendar.getInstance();
                                long current_time = c.getTimeInMillis();
                                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
                                Date d = c.getTime();
                                remain_day = ((int) Math.floor((d.getTime() - current_time) / 1000 / 60 / 60)) + " 시간";
                            } else {
                                remain_day = expire_time + " 일";
                            }

                            String computer = "";
                            if (map.get("computer") != null) {
                                computer = map.get("computer").toString();
                            }

                            // The row is filled in the same way as a premium row, but it carries
                            // idnum instead of sub_id.
                            ip_list_adapter.addStaticItem(bChecked, ip, idnum, status, remain_day, computer);

                        }
                    }

                    // The data-changed notice comes once after all rows are added, so the ListView
                    // redraws one time.
                    ip_list_adapter.notifyDataSetChanged();

                    // After a rebuild, the list scrolls to the row in use. searchPosition returns
                    // a negative value when that IP is not in the new list, and the scroll is then
                    // skipped.
                    if(current_use_ip!=null && !current_use_ip.isEmpty()){
                        int pos = ip_list_adapter.searchPosition(current_use_ip);
                        if(pos>-1) {
                            ip_list.setSelection(pos);
                        }
                    }
                }
            });
        }

        @Override
        public void manageClosed() throws RemoteException {
            // The current IP is cleared even though the text view keeps its last value. Later
            // comparisons in use_ip_success then treat no row as the old in-use row.
            if(getActivity()==null)return;
            if(ip_list_adapter==null)return;
            current_use_ip = "";

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.clearItem();
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void view_message(final String msg) throws RemoteException {
            if(getActivity()==null)return;

            // The Toast must be created on the UI thread, so the message is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void another_use(final String str_ip, final String str_com) throws RemoteException {
            if(getActivity()==null)return;

            if(ip_list_adapter==null)return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the row for str_ip is changed, to the unavailable label along with the
                    // computer that holds it. The toast then tells the user the IP is in use on
                    // another PC.
                    int pos = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem)ip_list_adapter.getItem(pos);
                    if(item!=null){
                        item.setStatus("불가");
                        item.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();

                    Toast.makeText(getActivity().getApplicationContext(), str_ip+"는 다른 PC에서 사용중입니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void ip_disable(final String str_ip, final String str_com) throws RemoteException {
            if(getActivity()==null)return;

            if(ip_list_adapter==null)return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This works like another_use but shows no toast. It marks the row unavailable
                    // and records which computer holds it.
                    int pos = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem)ip_list_adapter.getItem(pos);
                    if(item!=null){
                        item.setStatus("불가");
                        item.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void ip_enable(final String str_ip) throws RemoteException {
            if(getActivity()==null)return;

            if(ip_list_adapter==null)return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This undoes ip_disable. The row goes back to the waiting label and its
                    // computer name is cleared.
                    int pos = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem)ip_list_adapter.getItem(pos);
                    if(item!=null){
                        item.setStatus("대기");
                        item.setComputer("");
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });


        }

        @Override
        public void use_ip_success(final String str_ip, final long last_use_time) throws RemoteException {
            if(getActivity()==null)return;

            // The toast text is built before any state changes so that it names the new IP.
            final String msg = str_ip+"로 변경 하였습니다.";
            // The previous IP is saved before current_use_ip is overwritten, so the posted
            // runnable can still find and reset the old row.
            final String old_current_use_ip = current_use_ip;

            // An empty str_ip changes nothing, and no toast is shown.
            if(!str_ip.isEmpty()){
                current_use_ip = str_ip;

                if(ip_list_adapter!=null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")){

                                // This getItem takes an IP string, not a position, and returns
                                // null when no row matches.
                                IPListItem item = (IPListItem)ip_list_adapter.getItem(str_ip);
                                if(item!=null){
                                    item.setStatus("사용중");
                                }

                                // When the same IP is confirmed again, the old row is the new row,
                                // so it is not reset to waiting.
                                if(!str_ip.equalsIgnoreCase(old_current_use_ip)){
                                    IPListItem item2 = (IPListItem)ip_list_adapter.getItem(old_current_use_ip);
                                    if(item2!=null){
                                        // The service timestamp is the last-use time of the IP
                                        // that was just released, not of the new one.
                                        String use_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(last_use_time);
                                        item2.setStatus("대기");
                                        item2.setUse_time(use_time);
                                    }
                                }
                            }else{
                                // In non-dynamic lists the row in use shows the device model as
                                // its computer, and the released row's computer is cleared.
                                IPListItem item = (IPListItem) ip_list_adapter.getItem(str_ip);
                                if (item != null) {
                                    item.setStatus("사용중");

                                    // An empty or missing model falls back to the fixed name
                                    // "android".
                                    if(Build.MODEL!=null && !Build.MODEL.isEmpty()) {
                                        item.setComputer(Build.MODEL);
                                    }else{
                                        item.setComputer("android");
                                    }
                                }
                                if (!str_ip.equalsIgnoreCase(old_current_use_ip)) {
                                    IPListItem item2 = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                    if (item2 != null) {
                                        item2.setStatus("대기");
                                        item2.setComputer("");
                                    }
                                }
                            }

                            ip_list_adapter.notifyDataSetChanged();

                            // The list scrolls to the new in-use row. A negative position means
                            // the IP is not listed.
                            int pos = ip_list_adapter.searchPosition(current_use_ip);
                            if(pos>-1) {
                                ip_list.setSelection(pos);
                            }
                        }
                    });
                }

                // The current IP text and toast are updated in both layouts. The list changes
                // above happen only when an adapter exists.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isUseSingleIP()){
                            current_ip_view.setText(""+current_use_ip);
                        }else {
                            current_ip_view.setText("현재사용IP : " + current_use_ip);

                        }
                        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    @Override
    public void onListBtnClick(int position) {
        // The IP is read on the UI thread before the thread starts, so the row's value is fixed at
        // the moment of the click.
        final String ip = ((IPListItem)ip_list_adapter.getItem(position)).getIp();
        // The remote call runs on a new thread, so a slow binder call does not block the UI
        // thread. The result comes back through mCallback.
        new Thread(){
            @Override
            public void run(){
                if(mService!=null) {
                    try {
                        mService.manage_requestUseIP(Util.ip2long(ip));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public boolean isUseSingleIP(){
        // This returns false only for the two dynamic types, for static accounts whose userid has
        // no "@", and for premium accounts with the multi flag set. For example, a static userid
        // that contains "@" gets the single-IP layout.
        if(!service_type.equalsIgnoreCase("dynamic") &&
                !service_type.equalsIgnoreCase("dynamic_tongsinsa") &&
                !(service_type.equalsIgnoreCase("static") && userid.indexOf("@")==-1) &&
                !(service_type.equalsIgnoreCase("premium") && ConfigManager.getInstance(getActivity().getApplicationContext()).getPremiumMulti())){
            return true;
        }
        return false;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public String getUserid() {

        // This returns the service's parent id, not the userid field. It returns null before the
        // service connects or when the call fails.
        try {
            if(mService!=null){
                return mService.getParent_id();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPassword() {
        // The password comes from the service, not from the static field loaded from
        // ConfigManager. It is null when there is no connection.
        try {
            if(mService!=null){
                return mService.getPassword();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
