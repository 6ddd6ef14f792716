package com.zoho.net.handshake;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Stand-in for the host's server probe (not the real host): is the HTTPS port of
 * &lt;server.home&gt;/conf/port.properties (dsml.https.port) accepting connections on loopback.
 */
public class HandShakeUtil {

    public static boolean isServerListening() throws IOException {
        Properties ports = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("server.home") + "/conf/port.properties")) {
            ports.load(in);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.getProperty("dsml.https.port").trim())), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
