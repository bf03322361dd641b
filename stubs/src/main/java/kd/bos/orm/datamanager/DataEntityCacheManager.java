// Stand-in for the platform's cache of loaded objects (kd.bos.orm.datamanager.DataEntityCacheManager): the stand-in
// caches nothing (every load reads the store), so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
