/*
 * Closure whose run ignores its argument array and returns, through
 * sharedPreferences_aroundBody24, the sharedPreferences field of the aspect held in state[1]; the
 * JSONArray read advice passes it to InjectSystemServices.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.runtime.internal.AroundClosure;

public class InjectPreferences$AjcClosure25 extends AroundClosure {
    public InjectPreferences$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return InjectPreferences.sharedPreferences_aroundBody24((InjectPreferences) this.state[0], (InjectPreferences) this.state[1]);
    }
}
