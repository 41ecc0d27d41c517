/*
 * Closure whose run ignores its argument array and returns, through
 * sharedPreferences_aroundBody26, the sharedPreferences field of the aspect held in state[1]; the
 * JSONArray write advice passes it to InjectSystemServices.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.runtime.internal.AroundClosure;

public class InjectPreferences$AjcClosure27 extends AroundClosure {
    public InjectPreferences$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return InjectPreferences.sharedPreferences_aroundBody26((InjectPreferences) this.state[0], (InjectPreferences) this.state[1]);
    }
}
