/*
 * Holds a deferred call to MediaPlayerUI2's savePlaylist body so that an around advice can resume
 * it.
 */
package pt.sapo.android.cloudpt.ui;

public class MediaPlayerUI2$AjcClosure41 extends org.aspectj.runtime.internal.AroundClosure {
    public MediaPlayerUI2$AjcClosure41(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        // Both ArrayLists, the instance and the join point come from the captured state, cast in
        // that order; the result is always null.
        MediaPlayerUI2.savePlaylist_aroundBody40((MediaPlayerUI2) state[0], (java.util.ArrayList) state[1], (java.util.ArrayList) state[2], (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
