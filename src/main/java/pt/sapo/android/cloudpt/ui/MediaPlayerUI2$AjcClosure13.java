/*
 * Holds a deferred call to MediaPlayerUI2's post body so that an around advice can resume it.
 */
package pt.sapo.android.cloudpt.ui;

public class MediaPlayerUI2$AjcClosure13 extends org.aspectj.runtime.internal.AroundClosure {
    public MediaPlayerUI2$AjcClosure13(java.lang.Object[] args) {
        super(args);
    }

    public java.lang.Object run(java.lang.Object[] args) {
        java.lang.Object[] state = this.state;
        // The instance comes from run's arguments, while the Bus and the event object come from
        // the captured state.
        MediaPlayerUI2.post_aroundBody12((MediaPlayerUI2) args[0], (com.squareup.otto.Bus) state[1], state[2]);
        return null;
    }
}
