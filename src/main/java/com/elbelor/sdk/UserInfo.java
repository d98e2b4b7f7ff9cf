/*
 * A string map of user attributes; copy makes a separate map from its input and returns null for
 * null input, so callers must handle null.
 */
package com.elbelor.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserInfo extends HashMap<String, String> {

    private static final long serialVersionUID = -3002051767863118766L;

    private UserInfo(Map<? extends String, ? extends String> map) {
        super(map);
    }

    public static UserInfo copy(Map<String, String> map) {
        if (map != null) {
            return new UserInfo(map);
        }
        return null;
    }
}
