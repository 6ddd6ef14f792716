package com.zoho.ear.encryptagent;

import com.zoho.conf.Configuration;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host's encryption-at-rest agent (not the real host): AES/CBC/PKCS5Padding with
 * the master key and IV of the KMSAgentMasterInterface implementation named by the configuration key
 * ear.kms.master.interface; cipher text is Base64. The key token and the last two arguments are
 * taken and not used.
 */
public class EncryptAgent {

    private static final EncryptAgent INSTANCE = new EncryptAgent();

    public static EncryptAgent getInstance() {
        return INSTANCE;
    }

    public String encrypt(String keyToken, String plainText, String context, boolean master) throws Exception {
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipherText);
    }

    public String decrypt(String keyToken, String cipherText, String context, boolean master) throws Exception {
        byte[] plainText = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText));
        return new String(plainText, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        String provider = Configuration.getString("ear.kms.master.interface", "");
        KMSAgentMaster master = ((KMSAgentMasterInterface) Class.forName(provider).getDeclaredConstructor().newInstance()).getMasterKey();
        if (master == null) {
            throw new GeneralSecurityException("No master key from " + provider);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(master.getKey(), "AES"), new IvParameterSpec(master.getIV()));
        return cipher;
    }
}
