// Stand-in for the platform's data-set row (kd.bos.algo.Row): values by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
