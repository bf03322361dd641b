// Stand-in for the platform's type mapping (kd.bos.db.DataSetDataType): a property's Java type to its data-set column type.
package kd.bos.db;

import kd.bos.algo.DataType;

public class DataSetDataType {
    private static final DataType[] TYPES = {DataType.LongType, DataType.IntegerType, DataType.BigDecimalType, DataType.StringType,
            DataType.BooleanType, DataType.DateType};

    /** The column type of that Java type; any other type keeps its values as they are. */
    public static DataType getDataType(Class<?> clazz) {
        for (DataType type : TYPES) {
            if (type.getJavaType() == clazz) {
                return type;
            }
        }
        return DataType.ObjectType;
    }
}
