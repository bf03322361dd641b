// Stand-in for the platform's convert rule (kd.bos.entity.botp.ConvertRuleElement), read from botp/<ruleId>.json: source and target
// entity and entry, the rows' range conditions and the field maps (target field -> source path or 'constant').
package kd.bos.entity.botp;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConvertRuleElement {
    private final JSONObject rule;

    public ConvertRuleElement(JSONObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public String getName() {
        return rule.getString("name");
    }

    public String getSourceEntityNumber() {
        return rule.getString("source");
    }

    public String getTargetEntityNumber() {
        return rule.getString("target");
    }

    public String getTargetEntryKey() {
        return rule.getString("targetEntry");
    }

    public boolean isEnabled() {
        return !Boolean.FALSE.equals(rule.getBoolean("enabled"));
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return new LinkEntityPolicy(rule.getString("sourceEntry"));
    }

    /** Conditions a source row must meet, each [property, operator, value]. */
    public JSONArray getConditions() {
        return rule.containsKey("conditions") ? rule.getJSONArray("conditions") : new JSONArray();
    }

    public Map<String, Object> getHeaderMap() {
        return rule.containsKey("header") ? rule.getJSONObject("header") : new JSONObject();
    }

    public Map<String, Object> getEntryMap() {
        return rule.containsKey("entry") ? rule.getJSONObject("entry") : new JSONObject();
    }
}
