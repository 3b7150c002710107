/*
 * Keeps user profile values (uuid, numeric id, email, check count, subscription flag and
 * subscription string) in static fields behind static setters and getters, so one copy is shared
 * by the whole process. getInstance lazily creates an instance with double-checked locking, but
 * that instance carries no state of its own because every value is reached through the class.
 * Until set, ints read as 0 and strings as null.
 */
package com.renlaria.android.models;

public class Profile {

    private static volatile Profile instance = null;

    private static String uuid;
    private static int id;

    private static String email;

    private static int checks;
    /**
     * Stored as an int rather than a boolean, and the setters accept any value.
     */
    private static int isSub;
    private static String sub;

    public static Profile getInstance() {
        if (instance == null) {
            synchronized (Profile.class) {
                if (instance == null) {
                    instance = new Profile();
                }
            }
        }
        return instance;
    }

    public static void setUUID(String val) { uuid=val; }
    public static void setUserId(int val) {
        id=val;
    }
    public static void setEmail(String val) {
        email=val;
    }
    public static void setChecks(int val) {
        checks=val;
    }
    public static void setIsSub(int val) {
        isSub=val;
    }
    public static void setSub(String val) {
        sub=val;
    }

    public static String getUUID() {
        return uuid;
    }
    public static int getUserId() {
        return id;
    }
    public static String getEmail() {
        return email;
    }
    public static int getChecks() {
        return checks;
    }
    public static int getIsSub() {
        return isSub;
    }
    public static String getSub() { return sub; }

}
