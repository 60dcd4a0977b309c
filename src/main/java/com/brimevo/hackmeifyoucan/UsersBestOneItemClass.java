/*
 * Plain data holder for one player row: a database id, an image file name, a user name and an
 * actext value, all set in the constructor and open to change through setters.
 */
package com.brimevo.hackmeifyoucan;

public class UsersBestOneItemClass {
    int userIdInDB;
    String imagePath;
    String username;
    String actext;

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

    public String getActext() { return actext; }

    public void setActext(String actext) { this.actext = actext; }

    /**
     * No field is checked, so null strings are kept as given.
     */
    public UsersBestOneItemClass(int userIdInDB, String imagePath, String username, String actext) {
        this.userIdInDB = userIdInDB;
        this.imagePath = imagePath;
        this.username = username;
        this.actext = actext;
    }
}
