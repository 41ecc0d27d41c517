/*
 * Holds a deferred call to MediaPlayerUI2's reload body so that an around advice can resume it;
 * run passes the captured instance and join point and returns null.
 */
package pt.sapo.android.cloudpt.ui;

public class MediaPlayerUI2$AjcClosure19 extends org.aspectj.runtime.internal.AroundClosure {
    public MediaPlayerUI2$AjcClosure19(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        MediaPlayerUI2.reload_aroundBody18((MediaPlayerUI2) state[0], (org.aspectj.lang.JoinPoint) state[1]);
        return null;
    }
}
