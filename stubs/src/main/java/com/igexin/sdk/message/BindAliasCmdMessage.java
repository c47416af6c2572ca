// Stand-in for the Getui push SDK, which no registry serves: the result of binding an alias.
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends SnCodeCmdMessage {
    public BindAliasCmdMessage(String sn, String code) {
        super(BIND_ALIAS, sn, code);
    }
}
