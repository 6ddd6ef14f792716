/*
 * Encrypts and decrypts strings with the EncryptAgent under the fixed key token DSML. It also
 * creates the masterKey and masterIV files that hold the AES key material. Each public method
 * first calls initPropsForEarAgent, which copies server.home from Configuration into AppResources
 * while isPropInitCompleted is false. Null and empty inputs are answered before the agent is
 * touched.
 */
package dsml.onpremise.utils;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to encrypt and decrypt things using EAR keys
 */
public class EARUtil {
    private static final Logger LOGGER = Logger.getLogger(EARUtil.class.getName());

    private static final String EAR_KEY_TOKEN = "DSML";

    private static boolean isPropInitCompleted = false;

    /**
     * The function is used to enrypt plain text using ear keys
     *
     * @param plainText - Input text
     * @return - {@link String }String - Encrypted text
     * @throws Exception
     */
    public static String encrypt(final String plainText) throws Exception {
        return encrypt(plainText, true);
    }

    /**
     * The function is used to enrypt plain text using ear keys
     *
     * @param plainText     - Input text
     * @param throwIfNull    {@link boolean} - if true throws and exception when input text is null else returns null
     * @return - {@link String }String - Encrypted text
     * @throws Exception
     */
    public static String encrypt(final String plainText, boolean throwIfNull) throws Exception {
        // A null input throws IllegalArgumentException when throwIfNull is true and returns null
        // otherwise. An empty string comes back empty without calling the agent.
        if (plainText == null && throwIfNull) {
            throw new IllegalArgumentException("Text must not be null");
        }
        if (plainText == null) {
            return null;
        }
        if (plainText.isEmpty()) {
            return "";
        }
        initPropsForEarAgent();
        final EncryptAgent earAgent = EncryptAgent.getInstance();
        return earAgent.encrypt(EAR_KEY_TOKEN, plainText, null, true);
    }

    /**
     * This function is used to decrypt cipher text using the ear keys
     *
     * @param cipherText - The encrypted data, read through its {@code toString()}
     * @return plain text decrypted
     * @throws Exception
     */
    public static String decrypt(Object cipherText) throws Exception {
        if (cipherText == null) {
            return null;
        }
        // Any object is accepted and read through toString, so callers may pass non-String values
        // holding the cipher text.
        final String text = cipherText.toString();
        if (text.isEmpty()) {
            return "";
        }
        initPropsForEarAgent();
        final EncryptAgent earAgent = EncryptAgent.getInstance();
        return earAgent.decrypt(EAR_KEY_TOKEN, text, null, true);
    }

    /**
     * The function is used to create master key and iv files for AES encryption-decryption in the location provided
     *
     * @param servicePath - directory path where the keys are placed
     * @throws {@link IOException}
     */
    public static void createKey(final String servicePath) throws IOException {
        initPropsForEarAgent();

        final File masterKey = new File(servicePath + File.separator + "masterKey");
        final File masterIV = new File(servicePath + File.separator + "masterIV");

        // Keys are created only when both files are absent. If just one exists, for example a lone
        // masterKey with no masterIV, creation is skipped and that file is left as it is.
        boolean keysMissing = !masterKey.exists() && !masterIV.exists();
        if (keysMissing) {
            // The && short-circuits, so if masterKey cannot be created, masterIV is never
            // attempted and the IOException below is thrown.
            boolean isCreated = masterKey.createNewFile() && masterIV.createNewFile();
            if (isCreated) {
                // createNewFile returns false for an existing file, so reaching this block means
                // both files were freshly created and are empty. The random AES key and IV bytes
                // are written into them here.
                try (FileOutputStream keyOut = new FileOutputStream(masterKey); FileOutputStream ivOut = new FileOutputStream(masterIV)) {
                    keyOut.write(RandomGenerator.getAESKey());
                    ivOut.write(RandomGenerator.getAESIV());
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to generate EAR keys", e);
                    throw e;
                }
            } else {
                throw new IOException("Failed to create EAR key files");
            }
        } else {
            LOGGER.log(Level.INFO, "EAR keys already generated. Skipping key creation.");
        }
    }

    private static void initPropsForEarAgent() throws IOException {
        if (!isPropInitCompleted) {
            String serverHome = Configuration.getString("server.home", "");
            AppResources.setProperty("server.home", serverHome);
        }
    }
}
