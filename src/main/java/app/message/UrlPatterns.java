/*
 * Holds EMPTY_CODE; the static block compiles a pattern of 1 to 900 characters at class load.
 */
package app.message;

import java.util.regex.Pattern;

public class UrlPatterns {
    public static final int EMPTY_CODE = 0;

    static {
        Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    }
}
