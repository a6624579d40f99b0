// Stand-in for the platform: a text with a value per language (one language, zh_CN, is used).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * Always the zh_CN value, unlike the platform, which gives the value for the current language.
     */
    @Override
    public String getLocaleValue() {
        return get(LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(LANG);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(LANG, value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    @Override
    public String getLocaleValue_en() {
        return get("en");
    }

    @Override
    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
