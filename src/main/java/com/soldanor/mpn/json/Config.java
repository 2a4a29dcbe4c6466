package com.soldanor.mpn.json;

/**
 * Settings of the JSON writer: the process-wide flag (off) and the bean-field package filter (on).
 */
public class Config {

    private static volatile boolean flag = false;

    public static boolean flag() {
        return flag;
    }

    public static void setFlag(boolean value) {
        flag = value;
    }

    public static boolean jsonFilterOnPackage() {
        return true;
    }
}
