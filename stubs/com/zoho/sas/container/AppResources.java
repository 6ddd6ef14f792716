package com.zoho.sas.container;

import java.util.Properties;

/**
 * Stand-in for the host container's property store (not the real host).
 */
public class AppResources {

    private static final Properties PROPERTIES = new Properties();

    public static void setProperty(String key, String value) {
        PROPERTIES.setProperty(key, value);
    }
}
