/*
 * Holds a deferred call to Login's getAccessToken body so that an around advice can resume it; run
 * passes the captured Login and join point and returns null.
 */
package pt.sapo.android.cloudpt.ui;

public class Login$AjcClosure19 extends org.aspectj.runtime.internal.AroundClosure {
    public Login$AjcClosure19(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        Login.getAccessToken_aroundBody18((Login) state[0], (org.aspectj.lang.JoinPoint) state[1]);
        return null;
    }
}
