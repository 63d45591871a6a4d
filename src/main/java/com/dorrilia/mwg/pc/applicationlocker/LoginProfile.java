package com.dorrilia.mwg.pc.applicationlocker;

/**
 * One row of the rac_misc table as AppsDatabase.getRACMiscDetails reads it. Columns left out of
 * the projection keep these defaults.
 */
public class LoginProfile {
    public String serverTimeString;
    public Long browseTime;
    public int isFirstTime;
    public int initialAppsUploaded;
    public int userSubscription;
    public String loginId;
    public String userName;
    public String regKey;
    public String deviceId;
    public int loginState;
    public String accessToken;
    public String refreshToken;
}
