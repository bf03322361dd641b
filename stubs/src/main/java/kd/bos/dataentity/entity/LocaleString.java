// Stand-in for the platform's multi-language text (kd.bos.dataentity.entity.LocaleString): texts by locale, zh_CN by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put("zh_CN", value);
        }
    }

    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
