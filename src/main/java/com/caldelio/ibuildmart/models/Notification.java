/*
 * Holds one alert text and its time text, the two values DataSource writes to and reads from the
 * notification table.
 */
package com.caldelio.ibuildmart.models;

public class Notification {
    private String alert;
    private String time;

    public Notification(String alert, String time) {
        this.alert = alert;
        this.time = time;
    }

    public String getAlert() {
        return alert;
    }

    public String getTime() {
        return time;
    }
}
