package com.pelvavel;

/**
 * The miscellaneous settings of the Configuration tab.
 */
public class JMiscTab extends JSettingsTab {

    public JMiscTab() {
        // The order given here sets the order of rows on the form.
        super("tab.misc.desc", "TCP_LISTEN_PORT", "MIN_USER_REMOVE_TIME", "FAST_QUEUE", "REMOTE_ACCESS_PASSWORD");
    }
}
