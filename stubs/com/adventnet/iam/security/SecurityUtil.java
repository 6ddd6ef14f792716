package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

/**
 * Stand-in for the sign-in service's service-to-service signature (not the real IAM service): a
 * signature is "&lt;service&gt;-&lt;token&gt;", the token being the configuration key iam.signature.token.
 */
public class SecurityUtil {

    public static String sign() {
        return "dsml-" + Configuration.getString("iam.signature.token", "");
    }

    static boolean isValidSignature(String signature) {
        String token = Configuration.getString("iam.signature.token", "");
        int dash = signature == null ? -1 : signature.indexOf('-');
        return !token.isEmpty() && dash > 0 && signature.substring(dash + 1).equals(token);
    }
}
