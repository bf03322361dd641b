// Stand-in for the platform's date field (kd.bos.entity.property.DateProp), with the other end of its date range if it has one.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    private final String relateDateTimeRange;
    private final boolean startDateTimeRange;

    public DateProp(String name, String relateDateTimeRange, boolean startDateTimeRange) {
        super(name, Date.class, null);
        this.relateDateTimeRange = relateDateTimeRange;
        this.startDateTimeRange = startDateTimeRange;
    }

    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public boolean isStartDateTimeRange() {
        return startDateTimeRange;
    }
}
