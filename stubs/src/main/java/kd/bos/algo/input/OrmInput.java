// Stand-in for the platform's ORM input of an AlgoX job (kd.bos.algo.input.OrmInput): an entity query to read rows from.
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {
    private final String name;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String name, String entityName, String selectFields, QFilter[] filters) {
        this.name = name;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
