// Stand-in for the platform's compare types of a filter scheme (kd.bos.entity.filter.CompareTypeEnum); the id is the query operator.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), IN("in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
