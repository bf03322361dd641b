// Stand-in for the platform's flex field (kd.bos.entity.property.FlexProp): a reference to the stored value combination
// (e.g. bd_flexauxprop) of the flex type given in the metadata ("flextype", 0 when none).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private final int flexTypeId;

    public FlexProp(String name, String baseEntityId, int flexTypeId) {
        super(name, baseEntityId);
        this.flexTypeId = flexTypeId;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }
}
