// Stand-in for the platform's base-data type (kd.bos.entity.BasedataEntityType).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
