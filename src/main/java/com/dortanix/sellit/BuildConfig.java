package com.dortanix.sellit;

/**
 * Build settings. ENV selects the server URLs in GlobalData.initGlobalData: "dev", "stage", or
 * anything else for production.
 */
public final class BuildConfig {
    public static final String ENV = "prod";
}
