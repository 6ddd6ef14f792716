/*
 * Tomcat NIO2 HTTP/1.1 protocol handler whose keystore-password setter decrypts the value with
 * EARUtil before handing it to the parent. This lets the connector be configured with the
 * encrypted password.
 */
package dsml.onpremise.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.coyote.http11.Http11Nio2Protocol;

/**
 * A custom class intended to override the {@link #setKeystorePass} function
 * All we want is to add the decryption logic when the keystore password is set.
 */
public class KeystorePassDecryptor extends Http11Nio2Protocol {

    private static final Logger LOGGER = Logger.getLogger(KeystorePassDecryptor.class.getName());

    @Override
    public void setKeystorePass(String keystorePass) {
        try {
            super.setKeystorePass(EARUtil.decrypt(keystorePass));
        } catch (Exception e) {
            // If decryption throws, the value is passed through unchanged, so a password that was
            // never encrypted still reaches the connector.
            super.setKeystorePass(keystorePass);
            LOGGER.log(Level.WARNING, "Problem in decrypting.  Hence setting the same value as keystorepassword. Reason for error : {0}", e.getMessage());
        }
    }
}
