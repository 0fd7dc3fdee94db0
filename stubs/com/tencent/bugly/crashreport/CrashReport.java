// Stands in for the crash-reporting SDK's CrashReport: records that it was set up, sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static String appId;
    public static UserStrategy strategy;

    /**
     * Ignores context and debug; keeps only the id and strategy.
     */
    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.strategy = strategy;
    }

    public static class UserStrategy {
        public boolean uploadProcess = true;
        public boolean enableUserInfo = true;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public void setEnableUserInfo(boolean enableUserInfo) {
            this.enableUserInfo = enableUserInfo;
        }
    }
}
