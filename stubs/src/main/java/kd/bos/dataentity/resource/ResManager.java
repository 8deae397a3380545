// Stand-in for the host platform's API: localized text resources.
package kd.bos.dataentity.resource;

/**
 * Localized text resources. The stand-in has no translations: the default text is returned.
 */
public class ResManager {

    private ResManager() {
    }

    /**
     * The text of the resource key: here always the default text, unformatted.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
