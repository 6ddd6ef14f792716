package com.adventnet.iam;

import java.util.Set;

/**
 * Stand-in for the sign-in service's user (not the real IAM service): a user of conf/iam-users.properties.
 */
public class User {

    private final String zuid;
    private final Set<String> roles;

    public User(String zuid, Set<String> roles) {
        this.zuid = zuid;
        this.roles = roles;
    }

    public String getZuid() {
        return zuid;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }
}
