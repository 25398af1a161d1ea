package common.util;

/** The shared helpers under the name some callers import; they are those of app.util.CommonUtils. */
public class CommonUtils extends app.util.CommonUtils {
}
