// Stand-in for the platform's form data model (kd.bos.entity.datamodel.IDataModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    void setValue(String name, Object value);
}
