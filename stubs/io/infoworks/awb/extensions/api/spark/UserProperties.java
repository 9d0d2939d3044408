// Stand-in for the pipeline platform's extension API, which no registry serves: only what this project calls.
package io.infoworks.awb.extensions.api.spark;

import java.util.HashMap;
import java.util.Map;

/**
 * The key/value properties a user sets on the target in the pipeline.
 */
public class UserProperties {
    private final Map<String, String> values;

    public UserProperties(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    /**
     * Returns null for an absent key.
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
