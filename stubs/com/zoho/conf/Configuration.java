package com.zoho.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the host's server configuration (not the real host): the keys of
 * &lt;server.home&gt;/conf/configuration.properties, read afresh at each call so that a value written
 * there is seen at once, falling back to the system properties, then to the default.
 */
public class Configuration {

    public static String getString(String key, String defaultValue) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("server.home") + "/conf/configuration.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // no configuration file: system properties and defaults only
        }
        return properties.getProperty(key, System.getProperty(key, defaultValue));
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(getString(key, defaultValue).trim());
    }

    public static long getLong(String key, long defaultValue) {
        return Long.parseLong(getString(key, String.valueOf(defaultValue)).trim());
    }

    public static int getInteger(String key, int defaultValue) {
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)).trim());
    }
}
