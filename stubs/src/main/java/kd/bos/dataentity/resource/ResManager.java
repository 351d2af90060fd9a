// Stand-in for the platform's ResManager: the text in the one language there is.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
