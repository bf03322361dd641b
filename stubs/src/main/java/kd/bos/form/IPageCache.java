// Stand-in for the platform's page cache (kd.bos.form.IPageCache): text values kept by key for one form page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
