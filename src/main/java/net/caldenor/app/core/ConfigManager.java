/*
 * Persists login, server, IP selection, auto-change, app filter and DNS settings in one private
 * preferences file through a lazily created single instance. Each getter reads straight from the
 * preferences with a fixed default. Each setter writes through one shared editor and commits at
 * once, so the value is on disk when the setter returns. Lists and the IP history map are stored
 * as JSON text. An empty collection stores null, which removes the key, and getters rebuild an
 * empty collection when the key is missing or the text does not parse.
 */
package net.caldenor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static ConfigManager mInstance;

    private SharedPreferences mSharedPrefs;
    /**
     * One editor is shared by every setter, so each commit also flushes any puts still pending on
     * it.
     */
    private SharedPreferences.Editor mEditor;
    private static final String SETTINGS_NAME = "caldenor_settings";

    /**
     * These key strings are the names saved in the preferences file; renaming one leaves data
     * stored under the old name unreadable.
     */
    private static final String parentid_key = "PARENTID";
    private static final String userid_key = "USERID";
    private static final String password_key = "PASSWORD";
    private static final String dynamic_product_key = "DYNAMMICPRODUCT";
    private static final String dynamic_product_name_key = "DYNAMMICPRODUCT_NAME";
    private static final String service_type_key = "SERVICETYPE";
    private static final String server_key = "SERVER";
    private static final String last_manager_ip_port_key = "MANAGER_IPPORT";
    private static final String idpass_save_key = "IDPASS_SAVE";
    private static final String autologin_key = "AUTOLOGIN";
    private static final String last_use_ip = "LAST_USE_IP";
    private static final String checked_ip_key = "CHECKED_IP";
    private static final String ip_use_history_key = "IP_USE_HISTORY";
    private static final String auto_change_key = "AUTOCHANGE";
    private static final String auto_change_min_key = "AUTOCHANGE_MIN";
    private static final String premium_multi_key = "PREMIUM_MULTI";
    private static final String sub_id_list_key = "SUBID_LIST";
    private static final String app_allow_include_key = "APP_ALLOW_INCLUDE";
    private static final String app_allow_list_key = "APP_ALLOW_LIST";
    private static final String dns_custom_key = "DNS_CUSTOM";
    private static final String dns_custom_ip_key = "DNS_CUSTOM_IP";

    public static ConfigManager getInstance(Context context){
        // Only the first caller's context is used to open the preferences; contexts passed in
        // later calls are ignored.
        if(mInstance == null) mInstance = new ConfigManager(context);
        return mInstance;
    }

    private ConfigManager(Context context){
        // MODE_PRIVATE keeps the file readable only by this app.
        mSharedPrefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
    }

    public String getParentid() {
        return mSharedPrefs.getString(parentid_key, "");
    }

    public void setParentid(String id) {
        mEditor.putString(parentid_key, id);
        // commit writes synchronously and returns a success flag, which every setter here
        // discards.
        mEditor.commit();
    }

    public String getUserid() {
        return mSharedPrefs.getString(userid_key, "");
    }

    public void setUserid(String userid) {
        mEditor.putString(userid_key, userid);
        mEditor.commit();
    }

    public String getPassword() {
        return mSharedPrefs.getString(password_key, "");
    }

    public void setPassword(String password) {
        mEditor.putString(password_key, password);
        mEditor.commit();
    }

    public String getDynamicProduct() {
        return mSharedPrefs.getString(dynamic_product_key, "");
    }

    public void setDynamicProduct(String key) {
        mEditor.putString(dynamic_product_key, key);
        mEditor.commit();
    }

    public String getDynamicProductName() {
        return mSharedPrefs.getString(dynamic_product_name_key, "");
    }

    public void setDynamicProductName(String name) {
        mEditor.putString(dynamic_product_name_key, name);
        mEditor.commit();
    }

    public String getServiceType() {
        return mSharedPrefs.getString(service_type_key, "");
    }

    public void setServiceType(String service_type) {
        mEditor.putString(service_type_key, service_type);
        mEditor.commit();
    }

    public String getServer() {
        return mSharedPrefs.getString(server_key, "");
    }

    public void setServer(String server) {
        mEditor.putString(server_key, server);
        mEditor.commit();
    }

    public String getLastManagerIPPort() {
        return mSharedPrefs.getString(last_manager_ip_port_key, "");
    }

    public void setLastManagerIPPort(String ip) {
        mEditor.putString(last_manager_ip_port_key, ip);
        mEditor.commit();
    }

    public boolean getIdpassSave() {
        return mSharedPrefs.getBoolean(idpass_save_key, false);
    }

    public void setIdpassSave(boolean isIdpassSave) {
        mEditor.putBoolean(idpass_save_key, isIdpassSave);
        mEditor.commit();
    }

    public boolean getAutoLogin() {
        return mSharedPrefs.getBoolean(autologin_key, false);
    }

    public void setAutologin(boolean isAutologin) {
        mEditor.putBoolean(autologin_key, isAutologin);
        mEditor.commit();
    }

    public String getLastUseIP() {
        return mSharedPrefs.getString(last_use_ip, "");
    }

    public void setLastUseIP(String ip) {
        mEditor.putString(last_use_ip, ip);
        mEditor.commit();
    }

    public ArrayList<String> getCheckedIP() {
        ArrayList<String> checkedIPList = new ArrayList<>();
        // A missing key reads as null, so both an absent key and an empty stored string yield an
        // empty list.
        String ipArray = mSharedPrefs.getString(checked_ip_key, null);

        if (ipArray != null && !ipArray.isEmpty()) {
            try {
                JSONArray list = new JSONArray(ipArray);
                for (int i = 0; i < list.length(); i++) {
                    // optString turns each element into text rather than throwing on a non-string
                    // entry.
                    checkedIPList.add(list.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return checkedIPList;
    }

    public void setCheckedIP(ArrayList<String> list) {
        JSONArray array = new JSONArray();

        // The whole list is rebuilt into a new JSONArray and replaces the stored value; nothing is
        // merged with what was saved before.
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }

        // Storing null removes the key, so getCheckedIP later returns an empty list rather than
        // parsing an empty array.
        if (array.length() > 0) {
            mEditor.putString(checked_ip_key, array.toString());
        } else {
            mEditor.putString(checked_ip_key, null);
        }

        mEditor.commit();
    }

    public HashMap<String, Long> getIPUseHistory() {
        HashMap<String, Long> ipHistoryList = new HashMap<>();
        // Stored as one JSON object that maps each key to a long value.
        String ipArray = mSharedPrefs.getString(ip_use_history_key, null);

        if (ipArray != null && !ipArray.isEmpty()) {
          try {
              JSONObject obj = new JSONObject(ipArray);
              Iterator<String> iterator = obj.keys();

              while (iterator.hasNext()) {
                  String key = iterator.next();
                  // Parsing happens before any entry is copied, so malformed text yields an empty
                  // map.
                  ipHistoryList.put(key, (Long) obj.get(key));
              }
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }

        return ipHistoryList;
    }

    public void setIPUseHistory(HashMap<String, Long> map) {
        JSONObject object = new JSONObject();

        for (String key : map.keySet()) {
            // Each value is turned into text and parsed back as a long; a null value throws
            // NullPointerException here.
            Long value = Long.parseLong(map.get(key).toString());

            try {
                object.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.length() > 0) {
            mEditor.putString(ip_use_history_key, object.toString());
        } else {
            // An empty map stores null and so removes the history key.
            mEditor.putString(ip_use_history_key, null);
        }

        mEditor.commit();
    }

    public boolean getAutoChange() {
        return mSharedPrefs.getBoolean(auto_change_key, false);
    }

    public void setAutoChange(boolean autoChange) {
        mEditor.putBoolean(auto_change_key, autoChange);
        mEditor.commit();
    }

    public int getAutoChangeMin() {
        // Returns 5 until a value is stored; setAutoChangeMin stores any int without a range
        // check.
        return mSharedPrefs.getInt(auto_change_min_key, 5);
    }

    public void setAutoChangeMin(int min) {
        mEditor.putInt(auto_change_min_key, min);
        mEditor.commit();
    }

    public boolean getPremiumMulti() {
        return mSharedPrefs.getBoolean(premium_multi_key, false);
    }

    public void setPremiumMulti(boolean multi) {
        mEditor.putBoolean(premium_multi_key, multi);
        mEditor.commit();
    }

    public ArrayList getSubIdList() {
        // A raw list filled with getString values; missing and malformed text are handled as in
        // getCheckedIP.
        ArrayList subIdList = new ArrayList();
        String arrayData = mSharedPrefs.getString(sub_id_list_key, null);

        if (arrayData != null && !arrayData.isEmpty()) {
            try {
                JSONArray subIdArray = new JSONArray(arrayData);
                for (int i = 0; i < subIdArray.length(); i++) {
                    subIdList.add(subIdArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return subIdList;
    }

    public void setSubIdList(ArrayList list) {
        JSONArray subIdArray = new JSONArray();

        // The raw list is cast to ArrayList<String>, so a non-String element throws
        // ClassCastException during iteration.
        for (String id : (ArrayList<String>) list) {
            subIdArray.put(id);
        }

        if (subIdArray.length() > 0) {
            mEditor.putString(sub_id_list_key, subIdArray.toString());
        } else {
            mEditor.putString(sub_id_list_key, null);
        }

        mEditor.commit();
    }

    public boolean getAppAllowIsInclude() {
        return mSharedPrefs.getBoolean(app_allow_include_key, false);
    }

    public void setAppAllowIsInclude(boolean isInclude) {
        mEditor.putBoolean(app_allow_include_key, isInclude);
        mEditor.commit();
    }

    public ArrayList<String> getAppAllowList() {
        ArrayList<String> appPackageList = new ArrayList<>();
        String arrayData = mSharedPrefs.getString(app_allow_list_key, null);

        if (arrayData != null && !arrayData.isEmpty()) {
            try {
                JSONArray appAllowArray = new JSONArray(arrayData);
                for (int i = 0; i < appAllowArray.length(); i++) {
                    // Malformed text fails in the JSONArray constructor, so an empty list is
                    // returned with the trace printed.
                    appPackageList.add(appAllowArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return appPackageList;
    }

    public void setAppAllowList(ArrayList<String> list) {
        JSONArray appAllowArray = new JSONArray();

        // A null list throws NullPointerException here, before anything is put or committed.
        for (String packageName : list) {
            appAllowArray.put(packageName);
        }

        if (appAllowArray.length() > 0) {
            mEditor.putString(app_allow_list_key, appAllowArray.toString());
        } else {
            // Storing null removes the key, so the next read returns an empty list instead of an
            // empty JSON array.
            mEditor.putString(app_allow_list_key, null);
        }

        mEditor.commit();
    }

    public boolean getDnsCustom() {
        return mSharedPrefs.getBoolean(dns_custom_key, false);
    }

    public void setDnsCustom(boolean custom) {
        mEditor.putBoolean(dns_custom_key, custom);
        mEditor.commit();
    }

    public String getCustomDnsIP() {
        // Falls back to a fixed address when no custom DNS has been stored; this does not depend
        // on getDnsCustom.
        return mSharedPrefs.getString(dns_custom_ip_key, "168.126.63.1");
    }

    public void setCustomDnsIP(String ip) {
        mEditor.putString(dns_custom_ip_key, ip);
        mEditor.commit();
    }
}
