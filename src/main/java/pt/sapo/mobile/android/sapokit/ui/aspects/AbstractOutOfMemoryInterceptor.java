/*
 * Wraps intercepted calls so that an OutOfMemoryError leads to a garbage collection, a short pause
 * and another attempt instead of reaching the caller. One instance is created in the static
 * initializer and returned by aspectOf. If creating it failed, the stored cause is passed to the
 * NoAspectBoundException. The around advice runs the call through the proceed helper, and any
 * other throwable is rethrown unchecked through rethrow.
 */
package pt.sapo.mobile.android.sapokit.ui.aspects;

import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.mobile.android.sapokit.common.Log;

@ajcPrivileged
@Aspect
public class AbstractOutOfMemoryInterceptor {
    /**
     * Holds any throwable from creating the instance, so aspectOf can report why no instance
     * exists.
     */
    private static /* synthetic */ Throwable ajc$initFailureCause;
    public static AbstractOutOfMemoryInterceptor ajc$perSingletonInstance;
    String TAG = "OutOfMemoryInterceptor";

    static {
        try {
            // Catching here keeps a failure from breaking class initialization; aspectOf throws
            // later instead.
            ajc$postClinit();
        } catch (Throwable initExc) {
            ajc$initFailureCause = initExc;
        }
    }

    public static AbstractOutOfMemoryInterceptor aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_ui_aspects_AbstractOutOfMemoryInterceptor", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * Lets callers check for the instance without getting the exception that aspectOf throws.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static /* synthetic */ void ajc$postClinit() {
        ajc$perSingletonInstance = new AbstractOutOfMemoryInterceptor();
    }

    static /* synthetic */ Object ajc$around$pt_sapo_mobile_android_sapokit_ui_aspects_AbstractOutOfMemoryInterceptor$1$265aed2dproceed(AroundClosure ajc$aroundClosure) throws Throwable {
        return ajc$aroundClosure.run(new Object[0]);
    }

    // Retries the intercepted call after an OutOfMemoryError, collecting garbage in between; gives up with null.
    public Object ajc$around$pt_sapo_mobile_android_sapokit_ui_aspects_AbstractOutOfMemoryInterceptor$1$265aed2d(AroundClosure ajc$aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            Object result = null;

            // Five attempts in all: the counter drops before each try, and after the fifth
            // failure (counter -1) the loop stops and null is returned.
            int outOfMemoryRetries = 4;
            while (true) {
                outOfMemoryRetries = outOfMemoryRetries - 1;
                try {
                    result = ajc$around$pt_sapo_mobile_android_sapokit_ui_aspects_AbstractOutOfMemoryInterceptor$1$265aed2dproceed(ajc$aroundClosure);
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e(this.TAG, thisJoinPointStaticPart.getSignature().toShortString() + " - Trying to recover from OutOfMemoryError.");
                    // Asks for a collection and waits 250 ms so memory can be freed before the
                    // next attempt.
                    Runtime.getRuntime().gc();
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e1) {
                    }
                }
                if (!(outOfMemoryRetries >= 0)) {
                    result = null;
                    break;
                }
            }
            return result;
        } catch (Throwable undeclared) {
            // Any throwable other than OutOfMemoryError, checked ones included, passes through
            // unwrapped.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
