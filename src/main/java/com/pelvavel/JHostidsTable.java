/*
 * Host id table that refills its model with the result of a GetHostids request each time
 * updateTable() runs.
 */
package com.pelvavel;

public class JHostidsTable extends JTableExt {
    public JHostidsTable() { }

    @Override
    public synchronized void updateTable() {
        JsonRequest.get(result -> {
            updateModel(LicenseManagementUtils.Hostid.class, result);
        }, LicenseManagementUtils.Hostid[].class, "GetHostids");
    }
}
