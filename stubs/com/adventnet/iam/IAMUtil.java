package com.adventnet.iam;

/**
 * Stand-in for the sign-in service's request context (not the real IAM service): the user that
 * com.adventnet.iam.security.SecurityFilter authenticated for the current request, or null for a
 * request signed by a service.
 */
public class IAMUtil {

    private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();

    public static User getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(User user) {
        CURRENT_USER.set(user);
    }
}
