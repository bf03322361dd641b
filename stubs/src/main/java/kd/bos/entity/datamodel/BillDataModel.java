// Stand-in for the platform's form data model over one bill, as a form would hand it to the code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public BillDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
