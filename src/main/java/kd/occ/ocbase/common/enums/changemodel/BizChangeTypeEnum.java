/*
 * Business change types, each with a code and a display name.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 业务变更类型
 */
public enum BizChangeTypeEnum {
    ADDNEW("A", "新增"), UPDATE("B", "变更"), CANCEL("C", "取消");

    private final String value;
    private final String name;

    BizChangeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 按编码取名称，未知编码返回空串
     */
    public static String getName(String value) {
        // Finds the display name by code, e.g. "B" gives "变更"; a null or unknown code yields an
        // empty string, never null.
        for (BizChangeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return "";
    }
}
