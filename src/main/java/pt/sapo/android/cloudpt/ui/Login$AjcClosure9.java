/*
 * Holds a deferred call to Login's getRequestToken body so that an around advice can resume it;
 * run passes the captured Login, View and join point and returns null.
 */
package pt.sapo.android.cloudpt.ui;

public class Login$AjcClosure9 extends org.aspectj.runtime.internal.AroundClosure {
    public Login$AjcClosure9(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        Login.getRequestToken_aroundBody8((Login) state[0], (android.view.View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
