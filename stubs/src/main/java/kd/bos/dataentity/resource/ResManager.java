// Stand-in for the platform: returns the text it is given, with {0}-style arguments put in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Key and project are ignored, unlike the platform, which looks the text up by them in the
     * user's language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
