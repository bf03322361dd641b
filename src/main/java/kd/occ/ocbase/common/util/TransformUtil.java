/*
 * Helps copy data-set rows by mapping the wanted field names to column positions and by giving a
 * default value for each column type.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * 数据集转换工具类
 */
public class TransformUtil {

    private TransformUtil() {
    }

    /**
     * 字段名到列序号的映射（只含数据集中有的字段）
     */
    public static Map<String, Integer> buildIndexs(RowMeta rowMeta, Set<String> fieldNames) {
        // The map is sized to the requested names, even though names that rowMeta lacks are
        // skipped.
        Map<String, Integer> indexs = new HashMap<>(fieldNames.size());
        for (String name : fieldNames) {
            int index = rowMeta.getFieldIndex(name);
            // An index below 0 is skipped, so with id at 0, name at 2 and x not in rowMeta, {id,
            // name, x} yields {id=0, name=2}.
            if (index >= 0) {
                indexs.put(name, index);
            }
        }
        return indexs;
    }

    /**
     * 列类型的默认值：数值为0，文本为空串，布尔为false，其它为null
     */
    public static Object getDefVal(DataType type) {
        // Types are matched by identity against the DataType constants.
        if (type == DataType.LongType) {
            return 0L;
        }
        if (type == DataType.IntegerType) {
            return 0;
        }
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        }
        if (type == DataType.StringType) {
            return "";
        }
        return type == DataType.BooleanType ? Boolean.FALSE : null;
    }
}
