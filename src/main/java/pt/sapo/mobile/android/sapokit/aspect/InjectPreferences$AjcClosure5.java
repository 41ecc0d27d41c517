package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Supplies the SharedPreferences for advice 3, taking the aspect from state[0] and state[1].
 */
public class InjectPreferences$AjcClosure5 extends AroundClosure {
    public InjectPreferences$AjcClosure5(Object[] args) {
        super(args);
    }

    /**
     * The args are ignored; the aspect comes from the state captured when the closure was built.
     */
    public Object run(Object[] args) {
        return InjectPreferences.sharedPreferences_aroundBody4((InjectPreferences) this.state[0], (InjectPreferences) this.state[1]);
    }
}
