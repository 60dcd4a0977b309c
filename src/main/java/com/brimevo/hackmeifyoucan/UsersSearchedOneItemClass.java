/*
 * Holds one user search result: database id, image path, username and text. The constructor sets
 * them once, and the class offers only getters.
 */
package com.brimevo.hackmeifyoucan;

public class UsersSearchedOneItemClass {
    int userIdInDB;
    String imagePath;
    String username;
    String text;

    public int getUserIdInDB() {
        return userIdInDB;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getUsername() {
        return username;
    }

    public String getText() { return text; }

    public UsersSearchedOneItemClass(int userIdInDB, String imagePath, String username, String text) {
        this.userIdInDB = userIdInDB;
        this.imagePath = imagePath;
        this.username = username;
        this.text = text;
    }
}
