/*
 * Feature table for the license-status tab: updateTable() sends a GetFeatures request, fills the
 * model with Feature rows, then attaches custom renderers to the total-licenses and expiry-date
 * columns. Both renderers share a base class that applies the table's normal or selection colours
 * and leaves the text to each subclass.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JLicStatFeatures extends JTableExt {

    public JLicStatFeatures() { }

    @Override
    public synchronized void updateTable() {
        JsonRequest.get(result -> {
            updateModel(Feature.class, result);
            int licenseKeyColumnCount = 6;
            // Runs after every update and matches columns by localized header text, so changing a
            // resource string detaches its renderer.
            for(int i = 0; i < getColumnCount(); i++) {
                if(getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatFeatures.column.totalLicenses"))){
                    setCellRenderer(i, new JTotalLicensesRenderer());
                }else if(getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatFeatures.column.expireDate"))){
                    setCellRenderer(i, new JExpireDateRenderer());
                }
                // hide the license key columns from the view
                if(getColumnName(i).contains(ApplicationResourcesBundle.getText("License Key"))) {
                    for (int col = 0; col < licenseKeyColumnCount; col++)
                        removeColumn(getColumnModel().getColumn(i));
                }
            }
        }, Feature[].class, "GetFeatures");
    }

    /**
     * Row type decoded from the GetFeatures reply; a total of -1 stands for an unlimited count.
     */
    class Feature {
        public String feature;
        public String version;
        public String vendor;
        public String keyType;
        public String shareCode;
        public String startDate;
        public String expireDate;
        public String licenseType;
        public Integer total;
        public Integer used;
        public Integer borrowed;
        public Integer licenseKey0;
        public Integer licenseKey1;
        public Integer licenseKey2;
        public Integer licenseKey3;
        public Integer licenseKey4;
        public Integer licenseKey5;

        /**
         * For example, feature 'cad' with version '2' gives 'cad v2' without the total, 'cad v2
         * (5)' with total 5 and 'cad v2 (Unlimited)' with total -1.
         */
        public String getDisplayName(boolean withTotal){
            if(!withTotal)
                return feature + " v" + version;
            if(total == -1)
                return feature + " v" + version + " (Unlimited)";
            return feature + " v" + version + " (" + total + ")";
        }

        public String getDisplayName(){
            return getDisplayName(true);
        }
    }

    /**
     * One label instance paints every cell of its column, so the colours are reset on each call
     * before formatLabel adjusts them.
     */
    abstract class JLicStatCellRenderer extends JLabel implements TableCellRenderer {

        protected abstract void formatLabel(Object obj);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The label must be opaque, or it would not paint its background colour at all.
            setOpaque(true);

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            formatLabel(obj);
            return this;
        }
    }

    class JTotalLicensesRenderer extends JLicStatCellRenderer {

        JTotalLicensesRenderer(){
            super();
        }

        @Override
        protected void formatLabel(Object obj) {
            // The cell value must be an Integer; -1 shows the localized unlimited text, and any
            // other number shows in decimal.
            Integer totalLicenses = (Integer) obj;
            setText( (totalLicenses == -1 ? ApplicationResourcesBundle.getText("tab.licstatFeatures.label.totalLicenses.unlimited") : totalLicenses.toString()) );
        }
    }

    class JExpireDateRenderer extends JLicStatCellRenderer {

        JExpireDateRenderer(){
            super();
        }

        @Override
        protected void formatLabel(Object obj) {
            // Text is bold and green by default, and a dash shows the localized permanent text.
            // Otherwise the date is read as yyyy-MM-dd at local midnight, and the days left are
            // truncated toward zero: 7 or fewer, including today and past dates, turn red, 8 to 30
            // turn orange, and more stay green. A date 10 days ahead gives 10, so orange. A string
            // that fails to parse is shown unchanged in green.
            String expireString = (String) obj;
            setForeground(Color.GREEN);
            setFont(getFont().deriveFont(Font.BOLD));

            if(expireString.equals("-")) {
                expireString = ApplicationResourcesBundle.getText("tab.licstatFeatures.column.expireDate.permanent");
            } else {
                try {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date expireDate = formatter.parse(expireString);
                    long daysDiff = TimeUnit.MILLISECONDS.toDays(expireDate.getTime() - new Date().getTime());

                    if (daysDiff <= 7)
                        setForeground(Color.RED);
                    else if (daysDiff <= 30) {
                        setForeground(Color.ORANGE);
                    }
                } catch (ParseException ignored) {
                }
            }
            setText(expireString);
        }
    }
}
