package com.zoho.logs.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host's stream helper (not the real host): reads a stream to its end, closing it
 * when asked to.
 */
public class IOUtil {

    public static byte[] getAsBytes(InputStream in, boolean close) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            if (close) {
                in.close();
            }
        }
    }
}
