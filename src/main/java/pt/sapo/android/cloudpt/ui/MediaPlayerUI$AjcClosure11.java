/*
 * Holds a deferred call to MediaPlayerUI's savePlaylist body so that an around advice can resume
 * it; run passes the captured instance and join point and returns null.
 */
package pt.sapo.android.cloudpt.ui;

public class MediaPlayerUI$AjcClosure11 extends org.aspectj.runtime.internal.AroundClosure {
    public MediaPlayerUI$AjcClosure11(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        MediaPlayerUI.savePlaylist_aroundBody10((MediaPlayerUI) state[0], (org.aspectj.lang.JoinPoint) state[1]);
        return null;
    }
}
