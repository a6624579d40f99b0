// Stand-in for the platform: the languages of a request.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    /**
     * Only zh_CN here; the platform's Lang defines more languages.
     */
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
