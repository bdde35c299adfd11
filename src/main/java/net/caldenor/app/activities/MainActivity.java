/*
 * Hosts the main screen: a navigation drawer, a single fragment slot that follows the VPN
 * connection state, and dialogs for usage info, automatic IP change and VPN errors. While the
 * activity is started it listens to VpnStatus, and each updateState call goes through
 * setFragmentForm. That method swaps among the login, connecting and IP-use fragments, and a
 * static field remembers the last choice so repeated states of one group do not commit again.
 * Fragments call back through mainActivityUtil: prepareVpnService gets the system's VPN consent
 * and keeps the profile Bundle, then onActivityResult starts OpenVPNService with it. Auto-change
 * settings are written to ConfigManager and sent to OpenVPNService as start or stop actions.
 */
package net.caldenor.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.ConnectionStatus;
import net.caldenor.app.core.CaldenorClientApplication;
import net.caldenor.app.core.OpenVPNService;
import net.caldenor.app.core.VpnStatus;

/**
 * Besides the activity role, it implements mainActivityUtil for its fragments and dialogs, the
 * VpnStatus listener for connection changes, and the drawer's item listener.
 */
public class MainActivity extends AppCompatActivity implements mainActivityUtil, VpnStatus.StateListener,NavigationView.OnNavigationItemSelectedListener {
    public static final String CONTACT_EMAIL = "contact@service.example";
    /**
     * Request code shared by startActivityForResult and the direct onActivityResult call in
     * prepareVpnService; onActivityResult matches on it.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    /**
     * Starts true and becomes false once instance state has been saved; fragments can read or
     * overwrite it through getFirstStart and setFirstStart.
     */
    private boolean first_start = true;

    /**
     * Bundle keys under which onSaveInstanceState stores the two connection ids below.
     */
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
    private long mErrorConnectionID;
    private long mDismissedConnectionID;
    /**
     * Profile extras held between prepareVpnService and onActivityResult; they become the extras
     * of the OpenVPNService start intent.
     */
    private Bundle mProfileInfo;
    /**
     * The three maps come from the application object in onCreate, or are new empty maps, so the
     * getters below never return null once onCreate has run.
     */
    LinkedHashMap service_list;
    LinkedHashMap dynamic_list;
    LinkedHashMap dynamic_tongsinsa_list;
    private static final int SET_LOGIN_FRAGMENT = 1;
    private static final int SET_CONNECTING_FRAGMENT = 2;
    private static final int SET_CONNECTED_FRAGMENT = 3;
    /**
     * Static, so one value is shared by every instance of this activity. 0 means no fragment is
     * recorded; onStop resets it, so the first state after a restart always commits a fragment.
     * The drawer also reads it to decide whether the settings screens may open.
     */
    private static int last_fragment = 0;

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires; onCreate launches it.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A refusal only shows a short toast that points to the system notification
                // settings; the app keeps running without notifications.
                if (!isGranted) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "알림이 설정되지 않았습니다.\n설정>알림>앱 알림에서 설정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        VpnStatus.getLastCleanLogMessage(this);

        if(state.equalsIgnoreCase("ASSIGN_IP")) {
        } else if(state.equalsIgnoreCase("AUTH_FAILED")) {
            // The toast is posted to the UI thread with runOnUiThread, while setFragmentForm below
            // is called directly on the caller's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }


        setFragmentForm(level);
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void setFragmentForm(ConnectionStatus status) {

        // Skips the swap once the activity is finishing, so no transaction is started on a closing
        // activity.
        if(!isActivityAvailable(this)) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if( status == ConnectionStatus.LEVEL_NOTCONNECTED || status == ConnectionStatus.LEVEL_AUTH_FAILED || status == ConnectionStatus.UNKNOWN_LEVEL || status == ConnectionStatus.LEVEL_NONETWORK) {
             // The guard stops a second commit when several states of one group arrive in a row,
             // for example NOTCONNECTED followed by NONETWORK.
             if (last_fragment != SET_LOGIN_FRAGMENT) {
                 transaction.replace(R.id.fragment_place, LoginFragment.newInstance("", ""));
                 // commitAllowingStateLoss lets the swap go through even after
                 // onSaveInstanceState, where a plain commit would throw; the cost is that the
                 // swap may be lost if the activity is recreated.
                 transaction.commitAllowingStateLoss();
                 last_fragment = SET_LOGIN_FRAGMENT;
             }
        } else if(status == ConnectionStatus.LEVEL_START || status == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT || status == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || status == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || status == ConnectionStatus.LEVEL_DISCONNECTING || status == ConnectionStatus.LEVEL_CONNECTED) {
            if (last_fragment != SET_CONNECTING_FRAGMENT) {
                // The label is fixed when the fragment is created. A DISCONNECTING state that
                // arrives while a connecting fragment is already shown is filtered by the guard
                // above and does not change the label.
                if(status == ConnectionStatus.LEVEL_DISCONNECTING) {
                    transaction.replace(R.id.fragment_place, ConnectingFragment.newInstance(getString(R.string.state_disconnecting), "DISCONNECTING"));
                } else {
                    transaction.replace(R.id.fragment_place, ConnectingFragment.newInstance(getString(R.string.state_connecting), "CONNECTING"));
                }
                transaction.commitAllowingStateLoss();
                last_fragment = SET_CONNECTING_FRAGMENT;
            }
        } else if (status == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED || status == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS ) {
            if (last_fragment != SET_CONNECTED_FRAGMENT) {
                transaction.replace(R.id.fragment_place, IpUseFragment.newInstance("", ""));
                transaction.commitAllowingStateLoss();
                last_fragment = SET_CONNECTED_FRAGMENT;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so the listener is active only while the
        // activity is visible.
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        // Clears the remembered fragment so the next updateState after onStart replaces the
        // fragment even if the state group did not change.
        last_fragment = 0;
    }


    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * Only checks isFinishing; it does not check whether the activity has been destroyed.
     */
    public static boolean isActivityAvailable(Activity activity) {

        return !activity.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing puts content under the system bars, so the listener below gives the
        // drawer top and bottom margins equal to the bar insets.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        final View drawerlayout = findViewById(R.id.drawer_layout);
        ViewCompat.setOnApplyWindowInsetsListener(drawerlayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            mlp.bottomMargin = systemBars.bottom;
            v.setLayoutParams(mlp);
            // Returns the insets unconsumed so child views still receive them.
            return insets;
        });
        CaldenorClientApplication application = (CaldenorClientApplication)getApplicationContext();

        // Uses the application's maps only when they are non-null and non-empty. Otherwise a new
        // empty map is used, and it is not shared with the application.
        if(application.getService_list() != null && application.getService_list().size() > 0) {
            service_list = application.getService_list();
        } else {
            service_list = new LinkedHashMap();
        }
        if(application.getDynamic_list() != null && application.getDynamic_list().size() > 0) {
            dynamic_list = application.getDynamic_list();
        } else {
            dynamic_list = new LinkedHashMap();
        }
        if(application.getDynamic_tongsinsa_list() != null && application.getDynamic_tongsinsa_list().size() > 0) {
            dynamic_tongsinsa_list = application.getDynamic_tongsinsa_list();
        } else {
            dynamic_tongsinsa_list = new LinkedHashMap();
        }
        TextView t_ver = (TextView) findViewById(R.id.version_print);
        t_ver.setText("v2.6");

        Toolbar toolbar = (Toolbar)findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        // Hides the title text; the toolbar is still the support action bar, which the drawer
        // toggle needs.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // 네비게이션바 관련
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The two buttons live in the drawer header, which is header view 0, so they are looked up
        // there rather than in the activity layout.
        View header = navigationView.getHeaderView(0);
        Button header_chat_btn = (Button)header.findViewById(R.id.header_chat_btn);
        header_chat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ChannelTalkActivity.class);
                // Reads the user id from whatever fragment fills fragment_place, through
                // getFragmentInfo. With no fragment there, the id stays empty.
                final getFragmentInfo fragment_info = (getFragmentInfo) getFragmentManager().findFragmentById(R.id.fragment_place);
                String gu_id = "";

                if(fragment_info != null) {
                    gu_id = fragment_info.getUserid();
                    fragment_info.getPassword();
                }

                // Sends the id, possibly empty, as the myip_id extra to the chat screen.
                intent.putExtra("myip_id",gu_id);
                startActivity(intent);
            }
        });
        Button free_test_btn = (Button)header.findViewById(R.id.free_test_btn);
        free_test_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fallback address, used as is if the encoding below throws before url is
                // reassigned.
                String url = "https://service.example/service/myip/myip_cs_contents_android.php";


                // UTF-8 is a charset every Java platform must support, so URLEncoder is not
                // expected to throw here. The id and the target page are encoded so they stay
                // single query parameters.
                try {
                    final getFragmentInfo fragmentInfo = (getFragmentInfo) getFragmentManager().findFragmentById(R.id.fragment_place);
                    String gu_id = "";
                    if(fragmentInfo != null) {
                        gu_id = fragmentInfo.getUserid();
                    }
                        // No password in the URL: it would stay in the browser's history.
                        url = "https://service.example/service/myip/myip_cs_contents_android.php?myip_id="+ URLEncoder.encode(gu_id, "UTF-8");
                        url += "&content=login";
                        url += "&url="+URLEncoder.encode("https://service.example/product/freetest.php", "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Opens the built address in whatever app handles ACTION_VIEW for it, normally a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        // 알림 권한
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only on Android 13 and later, and only while the permission is missing; older
            // versions have no runtime notification permission.
            if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both ids as boxed longs under the keys above.
        outState.putSerializable(KEY_ERROR_CONNECTION_ID, mErrorConnectionID);
        outState.putSerializable(KEY_DISMISSED_CONNECTION_ID, mDismissedConnectionID);
        // Marks that the activity has been through a state save, which getFirstStart then reports.
        first_start = false;

    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when it is closed does the default back handling
        // finish or pop the activity.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.nav_logwindow) {
            Intent intent = new Intent(this, LogWindow.class);
            startActivity(intent);
        } else if (id == R.id.nav_allow_app) {
            // 로그인 상태에만 접근 가능
            if(last_fragment != SET_LOGIN_FRAGMENT) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Intent intent = new Intent(this, AppAllowWindow.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_dns) {
            // 로그인 상태에만 접근 가능
            if(last_fragment != SET_LOGIN_FRAGMENT) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Intent intent = new Intent(this, DnsWindow.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_pay) {

            // Same address building as the free-test button in onCreate, but the encoded target
            // page is the purchase page.
            String url = "https://service.example/service/myip/myip_cs_contents_android.php";

            try {
                String gu_id = "";
                final getFragmentInfo fragmentInfo = (getFragmentInfo) getFragmentManager().findFragmentById(R.id.fragment_place);

                if(fragmentInfo !=null ) {
                    gu_id = fragmentInfo.getUserid();
                }
                // No password in the URL: it would stay in the browser's history.
                url = "https://service.example/service/myip/myip_cs_contents_android.php?myip_id="+ URLEncoder.encode(gu_id, "UTF-8");
                url += "&content=login";
                url += "&url="+URLEncoder.encode("https://service.example/service/myip/myip_item_buy.php", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else if (id == R.id.nav_gongji) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/bbs/board.php?bo_table=notice"));
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/bbs/board.php?bo_table=faq"));
            startActivity(intent);
        } else if (id == R.id.nav_chat) {
            Intent intent = new Intent(this, ComplainActivity.class);
            // User id and password are read from the current fragment through getFragmentInfo and
            // passed only when both are non-empty. Otherwise the complaint screen starts with no
            // login extras.
            final getFragmentInfo fragmentInfo = (getFragmentInfo) getFragmentManager().findFragmentById(R.id.fragment_place);
            String mid = "";
            String mpw = "";
            if(fragmentInfo != null) {
                mid = fragmentInfo.getUserid();
                mpw = fragmentInfo.getPassword();
            }
            if(!mid.isEmpty() && !mpw.isEmpty()) {
                intent.putExtra("myip_id",mid);
                intent.putExtra("myip_password",mpw);
            }

            startActivity(intent);
        }

        // Reached by every branch, including the blocked settings items, so the drawer closes
        // whatever was chosen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void prepareVpnService(Bundle profile_info) {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ise) {
            // Can occur if another VPN service is started in always-on mode
            // and VPN permission then cannot be requested
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException npe) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }
        // Stored before the consent screen opens because onActivityResult reads it after the user
        // answers.
        mProfileInfo = profile_info;

        if (intent != null)
        {
            try {
                // Start the query
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ane) {
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else
            {
                // With consent already given, the result handler is called directly with
                // RESULT_OK, so both paths start the service through the same code.
                onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
            }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data){

        switch (request) {
            case PREPARE_VPN_SERVICE:
                if (result == Activity.RESULT_OK)
                {
                    // VPN dialog accepted
                    if (mProfileInfo != null) {
                        Intent intent = new Intent(this, OpenVPNService.class);
                        intent.putExtras(mProfileInfo);
                        startService(intent);
                    }
                }
                break;
            default:
                super.onActivityResult(request, result, data);
        }
    }

    @Override
    public void view_info_dialog(long vpn_start, long vpn_elapse, String vpn_current_ip, String service_type, String product, long product_end) {

        InfoViewDialogFragment infoViewDialog = new InfoViewDialogFragment();
        Bundle args = new Bundle();
        args.putLong("vpn_start", vpn_start);
        args.putLong("vpn_elapse", vpn_elapse);
        args.putString("vpn_current_ip", vpn_current_ip);
        args.putString("view_service_type", service_type);
        args.putString("view_product", product);
        // product_end is taken as seconds and stored in milliseconds for SimpleDateFormat; for
        // example 60 becomes 60000.
        args.putLong("product_expire",product_end*1000);
        infoViewDialog.setArguments(args);
        infoViewDialog.show(getSupportFragmentManager(), "InfoViewDialog");
    }

    @Override
    public void view_auto_change_dialog() {

        AutoChangeDialogFragment autoChangeDialog = new AutoChangeDialogFragment();
        autoChangeDialog.show(getSupportFragmentManager(), "AutoChangeDialog");
    }
    @Override
    public void auto_change_process(boolean flag, int minute) {

        Intent startIntent = new Intent(getApplicationContext(), OpenVPNService.class);
        if(flag) {
            startIntent.setAction(OpenVPNService.AUTOCHANGESTART_ACTION);
            startIntent.putExtra("change_min",minute);
        } else {
            startIntent.setAction(OpenVPNService.AUTOCHANGESTOP_ACTION);
        }
        getApplicationContext().startService(startIntent);
    }
    /**
     * Dialog with a switch and a 1 to 30 minute picker for automatic IP change. It shows the
     * values saved in ConfigManager and applies edits only when saved.
     */
    public static class AutoChangeDialogFragment extends AppCompatDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host activity must implement mainActivityUtil; the save handler calls back
            // through this reference.
            mainActivityUtil main_act_util = (mainActivityUtil)getActivity();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("IP 자동변경");
            View v = inflater.inflate(R.layout.auto_change_fragment, null);
            builder.setView(v);

            MaterialSwitch s_auto_change = (MaterialSwitch) v.findViewById(R.id.auto_change_onoff);
            NumberPicker p_auto_change_min = (NumberPicker) v.findViewById(R.id.auto_change_min);
            // Switch and picker start from the values saved in ConfigManager, so the dialog always
            // opens showing the stored settings.
            if(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange()) {
                s_auto_change.setChecked(true);
            } else {
                s_auto_change.setChecked(false);
            }
            p_auto_change_min.setMinValue(1);
            p_auto_change_min.setMaxValue(30);
            p_auto_change_min.setValue(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());

            // Save first writes both values to ConfigManager, then tells the activity to start or
            // stop auto change with the picked minute, so the stored settings match what was sent
            // to the service.
            builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if(s_auto_change.isChecked()) {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(true);
                    } else {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(false);
                    }
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChangeMin(p_auto_change_min.getValue());
                    if(s_auto_change.isChecked()) {
                        main_act_util.auto_change_process(true,p_auto_change_min.getValue());
                    } else {
                        main_act_util.auto_change_process(false,p_auto_change_min.getValue());
                    }
                }
            });
            // Cancel only dismisses; nothing is written or sent.
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            return builder.create();
        }
    }
    /**
     * Read-only dialog built from the arguments set in view_info_dialog: start time, a live
     * elapsed timer, current IP and product line.
     */
    public static class InfoViewDialogFragment extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle args = getArguments();
            long vpn_start = args.getLong("vpn_start");
            long vpn_elapse = args.getLong("vpn_elapse");
            String vpn_current_ip = args.getString("vpn_current_ip");
            String view_type_des = args.getString("view_service_type");
            String view_product = args.getString("view_product");
            long view_product_end = args.getLong("product_expire");

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("사용정보");
            View v = inflater.inflate(R.layout.info_view_fragment, null);
            builder.setView(v);
            // All three times are formatted as epoch milliseconds in this pattern; product_expire
            // was already converted from seconds by the caller.
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TextView view_vpn_start = (TextView) v.findViewById(R.id.view_vpn_start);
            final Chronometer view_vpn_elapse = (Chronometer) v.findViewById(R.id.view_vpn_elapse);
            TextView view_current_ip = (TextView) v.findViewById(R.id.view_current_ip);
            TextView view_product_t = (TextView) v.findViewById(R.id.view_product);
            TableRow view_product_end_row = (TableRow)v.findViewById(R.id.view_product_end_row);
            TextView view_product_end_t = (TextView) v.findViewById(R.id.view_product_end);

            view_vpn_start.setText(dataFormat.format(vpn_start));
            // Chronometer shows SystemClock.elapsedRealtime() minus its base, so vpn_elapse must
            // be a point on that clock, not a duration.
            view_vpn_elapse.setBase(vpn_elapse);
            view_vpn_elapse.start();
            view_current_ip.setText(vpn_current_ip);
            // The two dynamic types show the product name and expiry row. Every other type hides
            // the row with INVISIBLE, which keeps its space, and shows a fixed-IP label chosen by
            // whether the type is static.
            if(view_type_des.equalsIgnoreCase("dynamic")) {
                view_product_end_row.setVisibility(View.VISIBLE);
                view_product_t.setText("하늘 유동IP ["+view_product+"]");
                view_product_end_t.setText(dataFormat.format(view_product_end));
            } else if (view_type_des.equalsIgnoreCase("dynamic_tongsinsa")){
                view_product_end_row.setVisibility(View.VISIBLE);
                view_product_t.setText("KT 유동IP ["+view_product+"]");
                view_product_end_t.setText(dataFormat.format(view_product_end));
            } else {
                view_product_end_row.setVisibility(View.INVISIBLE);
                if(view_type_des.equalsIgnoreCase("static")){

                    view_product_t.setText("하늘 고정IP");
                } else {

                    view_product_t.setText("KT 고정IP");
                }
            }
            builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Stops the timer when the dialog is closed with its button.
                    view_vpn_elapse.stop();
                }
            });
            return builder.create();
        }
    }
    /**
     * Non-cancelable dialog that shows one string resource passed in as an argument, used for the
     * VPN preparation failures above.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID = "net.caldenor.app.VpnNotSupportedError.MessageId";

        public static void showWithMessage(@NonNull AppCompatActivity activity, @StringRes int error_message_id) {
            Bundle args = new Bundle();
            // The message id goes into arguments rather than a field so it is still there when the
            // fragment is recreated.
            args.putInt(ERROR_MESSAGE_ID, error_message_id);
            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int error_message_id = getArguments().getInt(ERROR_MESSAGE_ID);

            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(error_message_id)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        dialog.dismiss();
                    })
                    .create();
        }
    }

    @Override
    public void setFirstStart(boolean flag) {
        first_start = flag;
    }

    @Override
    public boolean getFirstStart() {
        return first_start;
    }

    @Override
    public LinkedHashMap getService_list() {
        return service_list;
    }

    @Override
    public LinkedHashMap getDynamic_list() {
        return dynamic_list;
    }

    @Override
    public LinkedHashMap getDynamic_tongsinsa_list() {
        return dynamic_tongsinsa_list;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            Rect r = new Rect();
            focusedView.getGlobalVisibleRect(r);
            int x = (int) ev.getX(), y = (int) ev.getY();
            if (!r.contains(x, y)) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, so the keyboard is hidden only when the
                // service exists; focus is cleared either way.
                if (im != null) {
                    im.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                focusedView.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
