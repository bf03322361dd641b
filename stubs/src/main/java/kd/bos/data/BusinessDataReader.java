// Stand-in for the platform's data reader (kd.bos.data.BusinessDataReader): loads the base data that objects refer to.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(dataEntities, type);
    }
}
