// Stand-in for the Getui push SDK, which no registry serves: the result of setting tags (serial number and result code, "0" = success).
package com.igexin.sdk.message;

public class SetTagCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public SetTagCmdMessage(String sn, String code) {
        super(SET_TAG);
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
