package net.caldenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import net.caldenor.app.activities.IpUseFragment;
import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.activities.MainActivity;

/**
 * Runs each test on the host, with the app started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TunBuilder.class)
public abstract class HostTest {
    protected Host host;
    protected MainActivity main;

    @Before
    public void startHost() throws Exception {
        // Every test gets fresh servers and settings, and stopHost tears them down.
        host = new Host();
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }

    protected Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.fragment_place);
    }

    protected void launch() {
        main = host.launch();
        host.waitFor(() -> shown() instanceof LoginFragment);
    }

    /**
     * Types the account into the login screen, picks the service by its name and presses login.
     */
    protected void login(String id, String password, String serviceName) {
        if (main == null)
            launch();
        // The view must exist before the fields can be found.
        host.waitFor(() -> shown() instanceof LoginFragment && shown().getView() != null);
        ((EditText) main.findViewById(R.id.login_id)).setText(id);
        ((EditText) main.findViewById(R.id.login_password)).setText(password);
        Spinner services = main.findViewById(R.id.service_spinner);
        // There is no break: if a name appears twice, the last match is selected. If it is
        // missing, the selection stays as it was.
        for (int i = 0; i < services.getCount(); i++) {
            if (services.getItemAtPosition(i).toString().equals(serviceName))
                services.setSelection(i);
        }
        // Idling delivers the spinner selection before the click.
        host.idle();
        ((Button) main.findViewById(R.id.login_btn)).performClick();
    }

    /**
     * Logs in and waits until the IP screen shows the IP in use.
     */
    protected void connect(String id, String serviceName) {
        login(id, "pass1234", serviceName);
        host.waitFor(() -> shown() instanceof IpUseFragment && !currentIp().isEmpty());
    }

    protected String currentIp() {
        TextView view = main.findViewById(R.id.current_ip_view);
        // Returns "" while the IP view is absent, so waits on a non-empty IP last until the IP
        // screen is up.
        return view == null ? "" : view.getText().toString().replace("현재사용IP : ", "");
    }

    protected ListView ipList() {
        ListView list = main.findViewById(R.id.ip_list);
        // Lays out the list's rows so getChildAt and findViewById find them.
        shadowOf(list).populateItems();
        return list;
    }

    protected TextView row(int position, int id) {
        return ipList().getChildAt(position).findViewById(id);
    }

    /**
     * The IP screen's change button, below the list (whose rows have buttons of the same id).
     */
    protected View changeButton() {
        ViewGroup screen = (ViewGroup) shown().getView();
        // The last child of the screen holds the change button. A lookup on the whole screen would
        // find a row's button first.
        return screen.getChildAt(screen.getChildCount() - 1).findViewById(R.id.ip_change_btn);
    }

    /**
     * Moves the device from its mobile network to Wi-Fi, as the system announces it, and waits
     * until OpenVPN has reconnected and the session manager has applied the IP again.
     */
    protected void changeNetwork() {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only the broadcast tells the app that the network changed; setting the active network
        // alone does not.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> {
            String log = host.log();
            // A limit of -1 keeps trailing empty parts, so a length of 3 means exactly two
            // occurrences: the first connection and the reconnect.
            return log.split("Initialization Sequence Completed", -1).length == 3 && log.split("로 아이피 변경", -1).length == 3;
        });
    }

    protected String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
