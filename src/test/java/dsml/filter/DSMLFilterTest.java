/*
 * Checks where DSMLFilter takes the ZUID request attribute from. A proxy request stores each
 * setAttribute into a map and answers every getParameter with one value, and the filter runs once
 * without a current user and once with one.
 */
package dsml.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class DSMLFilterTest {

    @Test
    void zuidComesFromTheSignaturePrefixOrTheCurrentUser() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setAttribute")) {
                        attributes.put((String) args[0], args[1]);
                    }
                    // Every parameter name gets this value, and all other methods return null.
                    return method.getName().equals("getParameter") ? "ZohoReports-token" : null;
                });
        new DSMLFilter().doFilter(request, null, (req, resp) -> { });
        // The expected value is the text before the hyphen, lower-cased.
        assertEquals("zohoreports", attributes.get("ZUID"));

        IAMUtil.setCurrentUser(new User("1001", Set.of()));
        try {
            new DSMLFilter().doFilter(request, null, (req, resp) -> { });
        } finally {
            // Cleared in finally so the user cannot leak into other tests.
            IAMUtil.setCurrentUser(null);
        }
        assertEquals("1001", attributes.get("ZUID"));
    }
}
