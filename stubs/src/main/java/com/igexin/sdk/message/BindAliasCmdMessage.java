// Stand-in for the Getui push SDK, which no registry serves: the result of binding an alias (serial number and result code, "0" = success).
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public BindAliasCmdMessage(String sn, String code) {
        super(BIND_ALIAS);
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
