// Stand-in for the platform's simple (non-reference) property interface (kd.bos.dataentity.metadata.ISimpleProperty).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
