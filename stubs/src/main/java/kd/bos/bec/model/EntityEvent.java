// Stand-in for the platform's entity-operation event (kd.bos.bec.model.EntityEvent): which bills went through which operation.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys;
    private String entityNumber;
    private String operation;

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
