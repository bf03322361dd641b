/*
 * Holds one link between a fetch rule and a source bill: the rule id, the source bill id, the
 * value of the bill's identifying field, the entity name that identifier belongs to, and the
 * bill's modification time. It is a mutable value object with no validation, so the string and
 * date fields may hold null.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.util.Date;

/*
 * 规则关联来源单据标识列对象
 */
public class SrcBillMapCol {

    // 取数规则id
    private long fetchRuleId;
    // 来源单据id
    private long billId;
    // 来源单据标识字段值
    private String billIdKey;
    // 来源单据标识实体名
    private String billEntityId;
    // 来源单据修改时间
    private Date modifyDate;

    /**
     * Arguments are stored as given; the Date is kept by reference, so later changes to the
     * caller's Date object also show through getModifyDate.
     */
    public SrcBillMapCol(long fetchRuleId, long billId, String billIdKey, String billEntityId, Date modifyDate) {
        this.fetchRuleId = fetchRuleId;
        this.billId = billId;
        this.billIdKey = billIdKey;
        this.billEntityId = billEntityId;
        this.modifyDate = modifyDate;
    }

    public long getFetchRuleId() {
        return fetchRuleId;
    }

    public void setFetchRuleId(long fetchRuleId) {
        this.fetchRuleId = fetchRuleId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillIdKey() {
        return billIdKey;
    }

    public void setBillIdKey(String billIdKey) {
        this.billIdKey = billIdKey;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
