/*
 * Sets the app locale from a stored language code, or from the system language when the code is
 * empty. It then applies that locale both as the default Locale and to the context's resource
 * configuration. The two arrays are parallel by index, but only languageCodes decides which entry
 * matches.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class LanguageUtil {
    static final String[] countryCodes = {"kr", "en", "jp", "cn", "vi"};
    static final String[] languageCodes = {"ko", "en", "ja", "zh", "vi"};

    public static void setLanguage(Context context, String str) {
        Locale locale = Locale.KOREA;
        // str must be non-null, because equals on null throws.
        if (str.equals("")) {
            // No language chosen: follow the system language if it is supported
            Locale systemLocale = context.getResources().getConfiguration().locale;
            String language = systemLocale.getLanguage();
            Log.d("LanguageUtil", "getCountry : " + systemLocale.getCountry());
            int i = 0;
            while (true) {
                String[] codes = languageCodes;
                if (i >= codes.length) {
                    break;
                } else if (language.equals(codes[i])) {
                    String country = countryCodes[i];
                    // Only the language is kept, so a system locale of ja_JP yields plain "ja". An
                    // unsupported language such as "fr" leaves Locale.KOREA, which unlike the
                    // other results carries a country.
                    locale = new Locale(codes[i]);
                    break;
                } else {
                    i++;
                }
            }
        } else {
            String[] codes = languageCodes;
            if (str.equals(codes[0])) {
                String country = countryCodes[0];
                locale = new Locale(Locale.KOREA.getLanguage());
            } else if (str.equals(codes[1])) {
                String country = countryCodes[1];
                locale = new Locale(Locale.ENGLISH.getLanguage());
            } else if (str.equals(codes[2])) {
                String country = countryCodes[2];
                locale = new Locale(Locale.JAPAN.getLanguage());
            } else if (str.equals(codes[3])) {
                String country = countryCodes[3];
                locale = new Locale(Locale.CHINA.getLanguage());
            } else if (str.equals(codes[4])) {
                String country = countryCodes[4];
                // countryCodes[4] is "vi", the same as the language code, so this builds the same
                // kind of language-only locale as the other branches.
                locale = new Locale(country);
            } else {
                // Unknown codes fall back to language-only Korean.
                locale = new Locale(Locale.KOREA.getLanguage());
            }
        }
        // Setting the default affects locale-dependent formatting across the whole process, not
        // just this context.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
