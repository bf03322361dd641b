// Stand-in for the platform's reference-property interface (kd.bos.dataentity.metadata.IComplexProperty).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
