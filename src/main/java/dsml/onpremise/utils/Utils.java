/*
 * File and port helpers for the setup and port-change tools. They read and merge .properties
 * files, probe whether a TCP or UDP port can be bound, and rewrite a text file line by line with a
 * regular expression. updatePropertiesAndWrite reads a file, overlays new keys and writes the
 * merged set back through writeIntoPropertyFile. findAndReplaceInFile ends the JVM with status 11
 * when its file is missing or cannot be rewritten, so callers never see an error return from it.
 */
package dsml.onpremise.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for handling property operations
 */
public class Utils {
    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

    /**
     * This method is used to read the properties from specified file and return them
     *
     * @param file Properties file
     * @return {@link Properties} object which contains all the data read from the properties file
     */
    public static Properties readPropertiesFile(String file) {
        Properties properties = new Properties();
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);
            // A missing or unreadable file yields an empty Properties object. The open fails,
            // fileInput stays null, the close in finally then fails as well, and both failures are
            // only logged.
            properties.load(fileInput);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load the properties due to Exception - {0}", e.getMessage());
        } finally {
            try {
                fileInput.close();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failed to close the stream due to Exception - {0}", ex.getMessage());
            }
        } return properties;
    }

    /**
     * This method is used to write the properties into the specified file
     *
     * @param fileName    , Name of the file where the properties are to be written
     * @param prop,       Properties object having the property values to be written
     * @param reWriteFile A boolean flag which decides whether the file has to be recreated or current props to be appended
     * @throws IOException if the file cannot be read or written
     */
    public static void writeIntoPropertyFile(String fileName, Properties prop, boolean reWriteFile) throws IOException {
        Properties properties = new Properties();
        FileInputStream fileInput = null;
        FileOutputStream out = null;

        try {
            // The input stream is opened even when reWriteFile is true, so the file must already
            // exist; otherwise FileNotFoundException is logged and rethrown.
            fileInput = new FileInputStream(fileName);
            if (!reWriteFile) {
                // The existing contents are loaded before the FileOutputStream below truncates the
                // file, which is why the output stream is opened only after this step.
                properties.load(fileInput);
            }
            // Keys from prop replace loaded keys of the same name. With reWriteFile true, only
            // prop's keys are written.
            properties.putAll(prop);
            out = new FileOutputStream(fileName);
            properties.store(out, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to write the properties due to Exception - {0}", e.getMessage());
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failed to close the stream due to Exception - {0}", ex.getMessage());
            }
        }
    }

    /**
     * This method is used to add or update the given property in the specified file.
     *
     * @param fileName The file in which the property is needed to be updated
     * @param key prop name which needs to be added or update
     * @param value Value for the property
     * @throws IOException if the file cannot be read or written
     */
    public static void updatePropertyAndWrite(String fileName, String key, String value) throws IOException {
        // Map.of rejects a null key or value with NullPointerException before the file is touched.
        updatePropertiesAndWrite(fileName, Map.of(key, value));
    }

    /**
     * This method is used to add or update the given properties map in the specified file.
     *
     * @param fileName The file in which the property is needed to be updated
     * @param props Map of prop name and value to be updated
     * @throws IOException if the file cannot be read or written
     */
    public static void updatePropertiesAndWrite(String fileName, Map<String, String> props) throws IOException {
        // Reading first and then writing with reWriteFile false means every existing key survives,
        // and only the given keys are added or changed.
        Properties properties = readPropertiesFile(fileName);
        props.forEach(properties::setProperty);
        writeIntoPropertyFile(fileName, properties, false);
    }

    /**
     * This method is used to check whether the specified port is available for being used and return the next port, in steps of 10, which is available for use.
     *
     * @param portNum A valid port number
     * @throws IllegalArgumentException if no port up to 65535 is available
     */
    public static int checkAndReturnValidPort(int portNum) {
        boolean portAvbl = false;
        while (!portAvbl) {
            // The bound check runs before each probe. For example, a busy start of 65530 moves to
            // 65540, which throws instead of being probed.
            if (portNum > 65535) {
                throw new IllegalArgumentException("No available port up to 65535");
            }
            if (!checkPortAvailability(portNum, true)) {
                // If 8443 and 8453 are busy and 8463 is free, 8463 is returned. A negative start
                // always counts as unavailable, so -5 is next tried as 5.
                portNum = portNum + 10;
            } else {
                portAvbl = true;
            }
        }
        return portNum;
    }

    /**
     * This method is used to check whether the specified port is available for being used.
     *
     * @param portNum A valid port number
     * @param tcp     boolean value for tcp mode
     */
    public static boolean checkPortAvailability(int portNum, boolean tcp) {
        if (portNum < 0) {
            return false;
        }
        try {
            if (tcp) {
                // Availability is tested by binding a socket to the port on all interfaces and
                // closing it at once. Any failure counts as unavailable, including a permission
                // error or an out-of-range port. Port 0 binds an ephemeral port and so reports
                // true.
                @SuppressWarnings("resource") ServerSocket sock = new ServerSocket(portNum);
                sock.close();
            } else {
                @SuppressWarnings("resource") DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This method is used to replace the database port number in the specified config file.
     *
     * @param fileName The file in which the port number is to be replaced
     * @param dbPort The port number to be set into the config file
     */
    public static void updateDBParams(String fileName, int dbPort) {
        findAndReplaceInFile(fileName, ":\\d+/", ":" + dbPort + "/");
    }

    /**
     * This method is used to find and replace a pattern in a file with the given value
     *
     * @param fileName        The file which has to be searched in
     * @param findKey     The pattern to be searched for in the file
     * @param replaceWith The value with which the pattern has to be replaced with
     */
    public static void findAndReplaceInFile(String fileName, String findKey, String replaceWith) {
        LOGGER.log(Level.INFO, "About to replace : {0} with : {1} in file : {2}", new Object[]{findKey, replaceWith, fileName});
        File file = new File(fileName);
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "Specified File Not Found :: {0}. Hence exiting.", fileName);
            // A missing file ends the JVM with status 11 instead of throwing, so nothing after
            // this call runs.
            System.exit(11);
        }
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed and rewritten with a "\n" ending, so indentation and the
                // original line endings are not kept.
                line = line.trim();
                // findKey is a regular expression and replaceWith is a Matcher replacement string,
                // so "$" and "\" in replaceWith are treated specially. All matches on the line are
                // replaced.
                Pattern p = Pattern.compile(findKey);
                Matcher m = p.matcher(line);
                if (m.find()) {
                    line = m.replaceAll(replaceWith);
                }
                buffer.append(line + "\n");
            }
            // The whole file is held in memory and written only after it has been read to the end,
            // because FileWriter truncates the file when it opens.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(buffer.toString());
            LOGGER.log(Level.INFO, "Successfully replaced : {0} with : {1} in file : {2}", new Object[]{findKey, replaceWith, fileName});
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while replacing : {0} with :{1} in file : {2} due to exception - {3}", new Object[]{findKey, replaceWith, fileName, ex.getMessage()});
            System.exit(11);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to close the stream due to Exception - {0}", e.getMessage());
            }
        }
    }
}
