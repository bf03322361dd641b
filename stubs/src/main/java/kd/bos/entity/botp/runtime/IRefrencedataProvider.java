// Stand-in for the platform's reference loader handed to a push result (kd.bos.entity.botp.runtime.IRefrencedataProvider).
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
