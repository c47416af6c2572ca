// Stand-in for the Getui push SDK, which no registry serves: the result of unbinding an alias (serial number and result code, "0" = success).
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public UnBindAliasCmdMessage(String sn, String code) {
        super(UNBIND_ALIAS);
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
