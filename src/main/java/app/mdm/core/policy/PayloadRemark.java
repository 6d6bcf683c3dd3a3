package app.mdm.core.policy;

/**
 * A remark that a policy payload adds to its command's response; id 0 means "nothing to report".
 */
public class PayloadRemark {
    private final String payloadType;
    private final String remark;
    private final int remarkId;

    public PayloadRemark(String payloadType, String remark, int remarkId) {
        this.payloadType = payloadType;
        this.remark = remark;
        this.remarkId = remarkId;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public String getRemark() {
        return remark;
    }

    public int getRemarkId() {
        return remarkId;
    }
}
