// Stand-in for the Getui push SDK, which no registry serves: the result of setting tags.
package com.igexin.sdk.message;

public class SetTagCmdMessage extends SnCodeCmdMessage {
    public SetTagCmdMessage(String sn, String code) {
        super(SET_TAG, sn, code);
    }
}
