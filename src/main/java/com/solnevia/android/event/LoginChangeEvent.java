/*
 * Reports a login-state change as one State value. errorCode and errorMsg are optional extras set
 * after construction, and they stay 0 and null unless a setter runs.
 */
package com.solnevia.android.event;

public class LoginChangeEvent {

    public enum State {
        LoginSuccess, LoginFailed, LogoutSuccess, LogoutFailed, LoginAsGuest
    }

    private State state;
    private int errorCode;
    private String errorMsg;

    public LoginChangeEvent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
