package com.adventnet.iam.security;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.conf.Configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the sign-in service's security filter (not the real IAM service). A request is either
 * signed by a service (parameter iscsignature=&lt;service&gt;-&lt;token&gt;, see SecurityUtil) or carries
 * HTTP Basic credentials of a user of &lt;server.home&gt;/conf/iam-users.properties, a line
 * "name=password;zuid;Role1,Role2". One with neither is refused: an IAMSecurityException INVALID_TICKET
 * is put on the request and 401 sent, which the error page answers. An accepted request goes on
 * wrapped in a SecurityRequestWrapper.
 */
public class SecurityFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        User user = basicUser(request.getHeader("Authorization"));
        if (user == null && !SecurityUtil.isValidSignature(request.getParameter("iscsignature"))) {
            request.setAttribute(IAMSecurityException.class.getName(), new IAMSecurityException("INVALID_TICKET"));
            ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        IAMUtil.setCurrentUser(user);
        try {
            chain.doFilter(new SecurityRequestWrapper(request, user), resp);
        } finally {
            IAMUtil.setCurrentUser(null);
        }
    }

    private static User basicUser(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(Configuration.getString("server.home", "") + "/conf/iam-users.properties")) {
            users.load(in);
        }
        String[] entry = users.getProperty(credentials[0], "").split(";", 3);
        if (credentials.length < 2 || entry.length < 3 || !entry[0].equals(credentials[1])) {
            return null;
        }
        return new User(entry[1], Set.of(entry[2].split(",")));
    }
}
