package com.pelvavel;

/**
 * The logging settings of the Configuration tab.
 */
public class JLogConfig extends JSettingsTab {

    public JLogConfig() {
        // Each name is both the config-file key and the suffix of its label key.
        super("tab.logConfig.desc", "LOG_FILE", "LOG_FORMAT", "LOG_EXCLUDE", "LOGFILE_ROTATE_INTERVAL");
    }
}
