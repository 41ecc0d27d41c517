package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Supplies the SharedPreferences for advice 9, taking the aspect from state[0] and state[1].
 */
public class InjectPreferences$AjcClosure17 extends AroundClosure {
    public InjectPreferences$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // args is ignored. Both casts throw ClassCastException unless state slots 0 and 1 hold
        // InjectPreferences instances.
        return InjectPreferences.sharedPreferences_aroundBody16((InjectPreferences) this.state[0], (InjectPreferences) this.state[1]);
    }
}
