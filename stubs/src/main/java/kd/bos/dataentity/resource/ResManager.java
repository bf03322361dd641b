// Stand-in for the platform's resource texts (kd.bos.dataentity.resource.ResManager): every text is its default.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
