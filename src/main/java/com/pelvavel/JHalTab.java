package com.pelvavel;

/**
 * The HAL settings of the Configuration tab.
 */
public class JHalTab extends JSettingsTab {

    public JHalTab() {
        // Fields appear in this order, and each name is a config-file key.
        super("tab.hal.desc", "HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3");
    }
}
