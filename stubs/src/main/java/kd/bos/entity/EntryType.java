// Stand-in for the platform's entry (row collection) type (kd.bos.entity.EntryType).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
