/*
 * Builds two host sets once, when the class initializes, from configuration strings. Each string
 * is split on commas, each entry trimmed, and blank entries dropped. An absent key gives an empty
 * set.
 */
package dsml.pipeline.automl;

import com.zoho.conf.Configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data-transfer and notify hosts (host[:port]) each service may name, from the comma-separated
 * configuration keys dsml.analytics.whitelisted.domains and dsml.meaplus.whitelisted.domains.
 */
public final class AutoMLKeys {

    public static final Set<String> ANALYTICS_WHITELISTED_DOMAINS = domains("dsml.analytics.whitelisted.domains");
    public static final Set<String> ME_ANALYTICS_PLUS_WHITELISTED_DOMAINS = domains("dsml.meaplus.whitelisted.domains");

    private AutoMLKeys() {
    }

    private static Set<String> domains(String key) {
        // For example, " a:1, ,b " yields {a:1, b}. The default value splits into a single blank
        // entry, which the filter then drops.
        return Arrays.stream(Configuration.getString(key, "").split(","))
                .map(String::trim)
                .filter(domain -> !domain.isEmpty())
                .collect(Collectors.toCollection(HashSet::new));
    }
}
