/*
 * Reads and writes two Boolean preferences for mobile-data use: a permanent allowance and a
 * temporary one, both false when unset. The constructor clears the temporary flag, so it is reset
 * whenever this class is first used in a process. ConnectionHelper clears it again when the
 * network is no longer mobile.
 */
package com.solnevia.android.model;

import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.util.PreferencesUtils;

public class SettingHelper {

    public static final String ALWAYS_ALLOW_3G = "alwaysAllow3G";
    public static final String TEMP_ALLOW_3G = "tempAllow3G";

    private static SettingHelper instance = new SettingHelper();

    private SettingHelper() {
        setTempAllow3g(false);
    }

    public static SettingHelper getInstance(){
        return instance;
    }


    public boolean alwaysAllow3G(){
        return PreferencesUtils.getBoolean(MiaApplication.getInstance(), ALWAYS_ALLOW_3G, false);
    }

    public boolean tempAllow3G(){
        return PreferencesUtils.getBoolean(MiaApplication.getInstance(), TEMP_ALLOW_3G, false);
    }

    public void setAlwaysAllow3g(boolean allow){
        PreferencesUtils.putBoolean(MiaApplication.getInstance(), ALWAYS_ALLOW_3G, allow);
    }

    public void setTempAllow3g(boolean allow){
        PreferencesUtils.putBoolean(MiaApplication.getInstance(), TEMP_ALLOW_3G, allow);
    }

}
