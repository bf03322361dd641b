// Stand-in for the platform's flex property (kd.bos.entity.flex.FlexProperty): one aux property (bd_auxproperty) of a flex type.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {
    private final long id;
    private final LocaleString name;
    private final String flexField;
    private final String valueType;
    private final String assistantType;
    /** The base data its values are taken from: the value source (type 1) or assistant data (type 2); null for hand entry. */
    final String valueSource;

    FlexProperty(DynamicObject auxProperty) {
        id = auxProperty.getLong("id");
        name = new LocaleString(auxProperty.getString("name"));
        flexField = auxProperty.getString("flexfield");
        valueType = auxProperty.getString("valuetype");
        assistantType = auxProperty.getString("assistanttype");
        DynamicObject source = auxProperty.getDynamicObject("valuesource");
        valueSource = "1".equals(valueType) && source != null ? source.getString("number")
                : "2".equals(valueType) ? "bos_assistantdata_detail" : null;
    }

    public long getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFlexField() {
        return flexField;
    }

    /** 1 base data, 2 assistant data, 3 entered by hand. */
    public String getValueType() {
        return valueType;
    }

    /** The assistant-data group the values of a type-2 property come from. */
    public String getAssistantType() {
        return assistantType;
    }
}
