/*
 * Holds a deferred call to MediaPlayerUI2's toast body so that an around advice can resume it.
 */
package pt.sapo.android.cloudpt.ui;

public class MediaPlayerUI2$AjcClosure23 extends org.aspectj.runtime.internal.AroundClosure {
    public MediaPlayerUI2$AjcClosure23(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        // The instance comes from run's arguments, while the message string and join point come
        // from the captured state.
        MediaPlayerUI2.toast_aroundBody22((MediaPlayerUI2) args[0], (java.lang.String) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
