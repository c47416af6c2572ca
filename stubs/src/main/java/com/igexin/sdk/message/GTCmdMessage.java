// Stand-in for the Getui push SDK, which no registry serves: the result of a command, told apart by its action code.
package com.igexin.sdk.message;

public class GTCmdMessage {
    public static final int SET_TAG = 10009;
    public static final int BIND_ALIAS = 10010;
    public static final int UNBIND_ALIAS = 10011;
    public static final int FEEDBACK = 10006;

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{action=" + action + "}";
    }
}
