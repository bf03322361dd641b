package kd.occ.ocbase.business;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Clears the store before each test; builds objects through the platform API from name/value pairs. */
public abstract class StoreTestBase {

    @BeforeEach
    void clearStore() {
        // Each test starts from an empty store, so saved rows and ids never carry between tests.
        DataStore.clear();
    }

    public static DynamicObject create(String entity, Object... nameValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    /** Sets the pairs on the object (a row of an entry included) and returns it. */
    public static DynamicObject fill(DynamicObject obj, Object... nameValues) {
        // Arguments alternate name, value. An odd count fails on the last name, and a non-String
        // name throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the same object, which then holds the id given on save.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        return save(create(entity, nameValues));
    }
}
