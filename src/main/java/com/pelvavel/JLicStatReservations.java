/*
 * Reservation table: each updateTable() sends a GetReservations request and refills the model with
 * one Reservation per returned entry.
 */
package com.pelvavel;

public class JLicStatReservations extends JTableExt{

    public JLicStatReservations() { }

    @Override
    public synchronized void updateTable() {
        JsonRequest.get(result -> {
            updateModel(Reservation.class, result);
        }, Reservation[].class, "GetReservations");
    }

    class Reservation {
        public String feature;
        public String token;
        public Integer licenseCount;
        public String expirationTime;
    }
}
