/*
 * Shared constants: a default quality value, the recordings folder name under external storage,
 * and string keys, including the stored pattern's key.
 */
package com.obtavex.callrecorder;

public class AppConfig {

    public static final int DEFAULT_QUALITY = 32000;
    public static final String DEFAULT_FOLDER_NAME = ".MKKCallRecorder";
    public static final String PATTERN_PASS = "psw";
    public static final String SERVICE_OFF = "service_status";
    public static final String FORGOT_KEY = "k";
}
