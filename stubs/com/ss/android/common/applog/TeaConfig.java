/*
 * Stand-in for the config type of ByteDance AppLog that TeaConfigBuilder builds; no registry serves it here.
 */
package com.ss.android.common.applog;

public class TeaConfig {
    final String appName;
    final String channel;
    final int aid;
    final boolean autoActiveUser;

    TeaConfig(String appName, String channel, int aid, boolean autoActiveUser) {
        this.appName = appName;
        this.channel = channel;
        this.aid = aid;
        this.autoActiveUser = autoActiveUser;
    }

    @Override
    public String toString() {
        return "appName=" + appName + " channel=" + channel + " aid=" + aid + " autoActiveUser=" + autoActiveUser;
    }
}
