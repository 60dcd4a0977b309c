/*
 * Holds one row for the list shown through UsersYhRecyclerViewAdapter. The row has an id, an image
 * name, a user name, a title text, an actext value and a time in seconds. getFormattedTime renders
 * the time as a date line and a time line in the device's zone.
 */
package com.brimevo.hackmeifyoucan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UsersYhOneItemClass {
    int userIdInDB;
    String imagePath;
    String username;
    String text;
    String actext;
    /**
     * Whole seconds, not milliseconds; the formatter scales it by 1000.
     */
    long timestamp;

    public int getUserIdInDB() {
        return userIdInDB;
    }

    public void setUserIdInDB(int userIdInDB) {
        this.userIdInDB = userIdInDB;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getText() {return text; }

    public void setText(String text) {this.text = text; }

    public String getActext() {
        return actext;
    }

    public void setActext(String actext) {
        this.actext = actext;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public UsersYhOneItemClass(int userIdInDB, String imagePath, String username, String text, String actext, long timestamp) {
        this.userIdInDB = userIdInDB;
        this.imagePath = imagePath;
        this.username = username;
        this.text = text;
        this.actext = actext;
        this.timestamp = timestamp;
    }

    /**
     * Both formats share the default zone from Calendar. For example, 86400 seconds in UTC is "Jan
     * 02" on the first line and "00:00" on the second. The month text comes from the default
     * locale.
     */
    public String getFormattedTime(){
        TimeZone tz= Calendar.getInstance().getTimeZone();

        SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd");
        formatDate.setTimeZone(tz);
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        formatTime.setTimeZone(tz);
        return formatDate.format(new Date(timestamp*1000))+"\n"+formatTime.format(new Date(timestamp*1000));
    }
}
