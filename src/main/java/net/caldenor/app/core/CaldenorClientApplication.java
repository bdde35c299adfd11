/*
 * Application subclass that, on process start, applies PRNGFixes, registers two notification
 * channels on Android O and later, then initializes a StatusListener with the application context.
 * It also holds three insertion-ordered maps shared across the app through getters and setters,
 * with getServiceName reading plan ids out of service_list.
 */
package net.caldenor.app.core;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import java.util.LinkedHashMap;

import net.caldenor.app.R;

public class CaldenorClientApplication extends Application {

    private String deviceName = "";
    private LinkedHashMap service_list = new LinkedHashMap(); //이용가능한 서비스 리스트
    private LinkedHashMap dynamic_list = new LinkedHashMap();
    private LinkedHashMap dynamic_tongsinsa_list = new LinkedHashMap();

    private StatusListener mStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        PRNGFixes.apply();
        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();


        mStatus = new StatusListener();
        mStatus.init(getApplicationContext());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Background message
        CharSequence name = getString(R.string.channel_name_background);
        String description = getString(R.string.channel_description_background);
        // Background channel gets minimal importance and no lights, so its notifications stay
        // unobtrusive.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel mChannel = AndroidApiHelper.createNotificationChannel(OpenVPNService.NOTIFICATION_CHANNEL_BG_ID, name, importance);

        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.DKGRAY);
        // Creating a channel whose id already exists does not change its importance; Android only
        // updates name and description.
        mNotificationManager.createNotificationChannel(mChannel);


        name = getString(R.string.channel_name_status);
        description = getString(R.string.channel_description_status);

        // Status channel uses default importance with blue lights enabled.
        importance = NotificationManager.IMPORTANCE_DEFAULT;
        mChannel = AndroidApiHelper.createNotificationChannel(OpenVPNService.NOTIFICATION_CHANNEL_NEWSTATUS_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);

    }

    /**
     * Returns the field itself, so callers that modify the map change the state every other reader
     * sees.
     */
    public LinkedHashMap getService_list() {
        return service_list;
    }

    /**
     * Replaces the reference outright; code still holding the old map keeps reading stale entries.
     */
    public void setService_list(LinkedHashMap service_list) {
        this.service_list = service_list;
    }

    public LinkedHashMap getDynamic_list() {
        return dynamic_list;
    }

    public void setDynamic_list(LinkedHashMap dynamic_list) {
        this.dynamic_list = dynamic_list;
    }

    public LinkedHashMap getDynamic_tongsinsa_list() {
        return dynamic_tongsinsa_list;
    }

    public void setDynamic_tongsinsa_list(LinkedHashMap dynamic_tongsinsa_list) {
        this.dynamic_tongsinsa_list = dynamic_tongsinsa_list;
    }

    /**
     * Yields an empty string when plan_id is missing or mapped to null; a present non-String value
     * fails the cast with ClassCastException.
     */
    public String getServiceName(String plan_id){
        if(this.service_list.get(plan_id)!= null)
            return (String) this.service_list.get(plan_id);
        else
            return "";
    }

}
