/*
 * Holds a deferred call to Login's loadUrl body so that an around advice can resume it later.
 */
package pt.sapo.android.cloudpt.ui;

public class Login$AjcClosure3 extends org.aspectj.runtime.internal.AroundClosure {
    public Login$AjcClosure3(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        // The WebView comes from run's arguments, while the Login and the string come from the
        // captured state.
        Login.loadUrl_aroundBody2((Login) state[0], (android.webkit.WebView) args[0], (java.lang.String) state[2]);
        return null;
    }
}
