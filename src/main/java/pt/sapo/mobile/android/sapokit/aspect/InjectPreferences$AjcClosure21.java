package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Supplies the SharedPreferences for advice 11, taking the aspect from state[0] and state[1].
 */
public class InjectPreferences$AjcClosure21 extends AroundClosure {
    public InjectPreferences$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // args is ignored. Both casts throw ClassCastException unless state slots 0 and 1 hold
        // InjectPreferences instances.
        return InjectPreferences.sharedPreferences_aroundBody20((InjectPreferences) this.state[0], (InjectPreferences) this.state[1]);
    }
}
