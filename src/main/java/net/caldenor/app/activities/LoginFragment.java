/*
 * Builds the login form: id and password fields, a service spinner filled from the lists the host
 * activity holds, and a product spinner shown only for the two dynamic service types. login()
 * checks the inputs and posts them to the web API's login page on a background thread. On an "ok"
 * answer it saves the check box choices and hands a Bundle with the account, the choices and the
 * server's reply to the host's prepareVpnService. Saved settings in ConfigManager preselect the
 * fields and spinners, and auto-login fires once per app start.
 */
package net.caldenor.app.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.CustomSpinnerItem;

/**
 * The login screen: the account and its service are checked with the web API, then the VPN is
 * started for it.
 */
public class LoginFragment extends Fragment implements getFragmentInfo {
    private EditText login_id;
    private EditText login_password;
    private Spinner service_spinner;
    private Spinner product_spinner;
    private CheckBox idpass_save;
    private CheckBox auto_login;
    private Button login_btn;
    /**
     * The host activity, which supplies the service and product lists and receives the login
     * result.
     */
    private mainActivityUtil main_act_util;

    /**
     * MainActivity passes two parameters, as to its other screens; the login screen needs none.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException if the host activity does not implement mainActivityUtil.
        main_act_util = (mainActivityUtil) getActivity();
        ConfigManager config = ConfigManager.getInstance(getActivity().getApplicationContext());

        login_id = (EditText) view.findViewById(R.id.login_id);
        login_password = (EditText) view.findViewById(R.id.login_password);
        service_spinner = (Spinner) view.findViewById(R.id.service_spinner);
        product_spinner = (Spinner) view.findViewById(R.id.product_spinner);
        idpass_save = (CheckBox) view.findViewById(R.id.idpass_save);
        auto_login = (CheckBox) view.findViewById(R.id.auto_login);
        login_btn = (Button) view.findViewById(R.id.login_btn);

        idpass_save.setChecked(config.getIdpassSave());
        auto_login.setChecked(config.getAutoLogin());
        // Saved credentials go into the fields only when saving was chosen; otherwise the fields
        // keep what the layout gave them.
        if (config.getIdpassSave()) {
            login_id.setText(config.getUserid());
            login_password.setText(config.getPassword());
        }

        // Preselects the saved service type, which showProducts then reads from the spinner.
        setSpinnerItems(service_spinner, main_act_util.getService_list(), config.getServiceType());
        // Fills the product spinner for the preselected service right away, without waiting for
        // the listener set below.
        showProducts();
        service_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Each change of service rebuilds the product list and preselects the saved
                // product if the new list has it.
                showProducts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // The first-start flag is cleared before logging in, so coming back to this screen later
        // in the same run does not log in again.
        if (config.getAutoLogin() && main_act_util.getFirstStart()) {
            main_act_util.setFirstStart(false);
            login();
        }
    }

    /**
     * The list is a raw id-to-name LinkedHashMap, and both keys and values are cast to String.
     */
    private void setSpinnerItems(Spinner spinner, LinkedHashMap list, String selected_id) {
        ArrayList<CustomSpinnerItem> items = new ArrayList<>();
        // Falls back to the first item when selected_id is null or not in the list. For keys a, b,
        // c and selected_id b, selection becomes 1, the list size just before b is added.
        int selection = 0;
        for (Object entry : list.entrySet()) {
            Map.Entry item = (Map.Entry) entry;
            if (item.getKey().equals(selected_id))
                selection = items.size();
            items.add(new CustomSpinnerItem((String) item.getKey(), (String) item.getValue()));
        }
        ArrayAdapter<CustomSpinnerItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
    }

    /**
     * The product list belongs to the dynamic service types only.
     */
    private void showProducts() {
        String service_type = getSelectedId(service_spinner);
        String product = ConfigManager.getInstance(getActivity().getApplicationContext()).getDynamicProduct();
        // equalsIgnoreCase, so "Dynamic" also shows the products. An empty id from an empty
        // service spinner hides them.
        if (service_type.equalsIgnoreCase("dynamic")) {
            setSpinnerItems(product_spinner, main_act_util.getDynamic_list(), product);
            product_spinner.setVisibility(View.VISIBLE);
        } else if (service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
            setSpinnerItems(product_spinner, main_act_util.getDynamic_tongsinsa_list(), product);
            product_spinner.setVisibility(View.VISIBLE);
        } else {
            product_spinner.setVisibility(View.GONE);
        }
    }

    private static String getSelectedId(Spinner spinner) {
        CustomSpinnerItem item = (CustomSpinnerItem) spinner.getSelectedItem();
        // An empty spinner yields an empty id, which login treats as no service chosen.
        return item == null ? "" : item.get_id();
    }

    private void login() {
        final String myip_id = login_id.getText().toString().trim();
        // The id is trimmed, but the password is taken as typed, spaces included.
        final String password = login_password.getText().toString();
        if (myip_id.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), "아이디와 비밀번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        final String service_type = getSelectedId(service_spinner);
        if (service_type.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), "서비스를 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The product is read only while its spinner is shown, so an earlier dynamic choice sends
        // nothing once a non-dynamic service is selected.
        CustomSpinnerItem product = product_spinner.getVisibility() == View.VISIBLE ? (CustomSpinnerItem) product_spinner.getSelectedItem() : null;
        final String dynamic_product = product == null ? "" : product.get_id();
        final String dynamic_product_name = product == null ? "" : product.get_name();
        // The check boxes are read now, on the UI thread, and stored only after a successful
        // login.
        final boolean save = idpass_save.isChecked();
        final boolean auto = auto_login.isChecked();

        // Disabled so that a second request cannot start while this one runs; it is re-enabled
        // when the answer is handled on the UI thread.
        login_btn.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    // URLEncoder escapes &, = and non-ASCII characters and turns spaces into +, so
                    // a password "a&b" is sent as "a%26b" and arrives as one field.
                    String form = "myip_id=" + URLEncoder.encode(myip_id, "UTF-8")
                            + "&myip_password=" + URLEncoder.encode(password, "UTF-8")
                            + "&service_type=" + URLEncoder.encode(service_type, "UTF-8")
                            + "&dynamic_product=" + URLEncoder.encode(dynamic_product, "UTF-8");
                    answer = new JSONObject(IntroActivity.callApi("login.php", form));
                } catch (IOException | JSONException e) {
                    // A network or parse error leaves answer null, which the UI step reports as no
                    // connection to the login server.
                    e.printStackTrace();
                }
                final JSONObject result = answer;
                // If the fragment was detached while waiting, the answer is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login_btn.setEnabled(true);
                        if (result == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "로그인 서버에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        } else if (!"ok".equals(result.optString("result"))) {
                            Toast.makeText(getActivity().getApplicationContext(), result.optString("message", "로그인에 실패하였습니다."), Toast.LENGTH_SHORT).show();
                        } else {
                            ConfigManager config = ConfigManager.getInstance(getActivity().getApplicationContext());
                            config.setIdpassSave(save);
                            config.setAutologin(auto);

                            ArrayList<String> sub_id_list = new ArrayList<>();
                            JSONArray sub_ids = result.optJSONArray("sub_id_list");
                            // A missing sub_id_list gives an empty list rather than null.
                            for (int i = 0; sub_ids != null && i < sub_ids.length(); i++)
                                sub_id_list.add(sub_ids.optString(i));

                            Bundle bundle = new Bundle();
                            // optString gives an empty string for a missing field and optBoolean
                            // gives false, so none of these keys is ever null in the bundle.
                            bundle.putString("parent_id", result.optString("parent_id"));
                            bundle.putString("myip_id", myip_id);
                            bundle.putString("password", password);
                            bundle.putString("service_type", service_type);
                            bundle.putString("dynamic_product", dynamic_product);
                            bundle.putString("dynamic_product_name", dynamic_product_name);
                            bundle.putString("server", result.optString("server"));
                            bundle.putBoolean("premium_multi", result.optBoolean("premium_multi"));
                            bundle.putStringArrayList("sub_id_list", sub_id_list);
                            // Starting the VPN is left to the host activity, and this fragment's
                            // work for the login ends here.
                            main_act_util.prepareVpnService(bundle);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public String getUserid() {
        // Returns the typed text, untrimmed, or an empty string before the view exists; unlike
        // ConnectingFragment, it does not read the stored account.
        return login_id == null ? "" : login_id.getText().toString();
    }

    @Override
    public String getPassword() {
        return login_password == null ? "" : login_password.getText().toString();
    }
}
