// Stand-in for the Getui push SDK, which no registry serves: the result of unbinding an alias.
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends SnCodeCmdMessage {
    public UnBindAliasCmdMessage(String sn, String code) {
        super(UNBIND_ALIAS, sn, code);
    }
}
