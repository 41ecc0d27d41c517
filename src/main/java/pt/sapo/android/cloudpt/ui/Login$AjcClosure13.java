/*
 * Holds a deferred call to Login's showTryAgain body so that an around advice can resume it later.
 */
package pt.sapo.android.cloudpt.ui;

public class Login$AjcClosure13 extends org.aspectj.runtime.internal.AroundClosure {
    public Login$AjcClosure13(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        // The Login comes from run's arguments, while the boolean flag and join point come from
        // the captured state; the result is always null.
        Login.showTryAgain_aroundBody12((Login) args[0], org.aspectj.runtime.internal.Conversions.booleanValue(state[1]), (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
