// Stand-in for the Getui push SDK, which no registry serves: what the results of setting tags and of binding and
// unbinding an alias share, a serial number and a result code ("0" = success).
package com.igexin.sdk.message;

public abstract class SnCodeCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    protected SnCodeCmdMessage(int action, String sn, String code) {
        super(action);
        this.sn = sn;
        this.code = code;
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }
}
