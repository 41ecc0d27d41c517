/*
 * Moves chosen void operations onto the Android UI thread with AspectJ around advice. The
 * pointcuts match View and BaseAdapter calls made inside methods annotated @Background, and
 * setContentView calls from such code in activities. They also match executions of @RunOnUiThread
 * methods on activities or fragments. Each advice resolves an Activity and, if it is not
 * finishing, posts a Runnable that proceeds with the matched call, so the caller returns before
 * that call runs. Exceptions raised while scheduling are logged. Throwables raised by the
 * proceeded call are rethrown unchanged on the UI thread.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.mobile.android.sapokit.common.Log;

@Aspect
public class RunOnUiThread {

    /**
     * Stays null if the constructor threw during class initialization, in which case aspectOf
     * fails and hasAspect returns false.
     */
    public static RunOnUiThread ajc$perSingletonInstance = null;
    /**
     * Records whatever the constructor threw so that aspectOf can report it as the cause of
     * NoAspectBoundException.
     */
    private static Throwable ajc$initFailureCause;

    static {
        // Catching every Throwable keeps class initialization from failing; any construction error
        // shows up later, when aspectOf is called.
        try {
            ajc$postClinit();
        } catch (Throwable initExc) {
            ajc$initFailureCause = initExc;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new RunOnUiThread();
    }

    /**
     * Returns the single shared instance; the static initializer has already tried to create it,
     * so a null here means that creation failed.
     */
    public static RunOnUiThread aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Woven-form entries: as the View and Activity advice below, running
     * closure.run(new Object[]{view or activity}) on the UI thread.
     */
    public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$1$68a17de2(final View view, final AroundClosure ajc$aroundClosure) {
        try {
            // The cast requires the view's context to be an Activity; any other context throws
            // ClassCastException, which the catch below only logs, so the call never runs.
            final Activity activity = (Activity) view.getContext();
            // A finishing activity gets nothing posted, so the matched call is dropped without any
            // log.
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ClosureRunner(ajc$aroundClosure, view));
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        }
    }

    public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(final Activity activity, final AroundClosure ajc$aroundClosure) {
        try {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ClosureRunner(ajc$aroundClosure, activity));
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        }
    }

    /**
     * Carries a closure and its bound object to the UI thread; run passes that object as the
     * closure's only argument.
     */
    static class ClosureRunner implements Runnable {
        final AroundClosure closure;
        final Object target;

        ClosureRunner(AroundClosure closure, Object target) {
            this.closure = closure;
            this.target = target;
        }

        @Override
        public void run() {
            try {
                closure.run(new Object[]{target});
            } catch (Throwable e) {
                // Any throwable, checked or not, leaves run unwrapped; the throw statement makes
                // the catch block end on every path.
                throw RunOnUiThread.<RuntimeException>rethrow(e);
            }
        }
    }

    @Pointcut("(call(void android.view.View+.*(..)) && (target(view) && withincode(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))))")
    void viewOp(View view) {
    }

    @Around("viewOp(view)")
    public void runOnUiThreadView(final android.view.View view, final ProceedingJoinPoint joinPoint) {
        try {
            final Activity activity = (Activity)view.getContext();
            if (!activity.isFinishing()) {
                // runOnUiThread runs the Runnable at once when the caller is already on the UI
                // thread and queues it otherwise, so the timing depends on the calling thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // proceed() keeps the bound objects: proceed(Object[]) would have
                            // to list this and target as the pointcuts bind them.
                            joinPoint.proceed();
                        } catch (Throwable e) {
                            throw RunOnUiThread.<RuntimeException>rethrow(e);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        }
    }

    @Pointcut("(execution(@pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread void *(..)) && target(activity))")
    void activityOp(android.app.Activity activity) {
    }

    @Pointcut("(this(activity) && withincode(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..)))")
    void backgroundWithinActivities(android.app.Activity activity) { }

    @Pointcut("call ( void android.widget.BaseAdapter + . * ( . . ) ) && backgroundWithinActivities ( activity ) ")
       void adapterOp(Activity activity) {
    }

    @Pointcut("call ( void android.app.Activity + . setContentView ( . . ) ) && backgroundWithinActivities ( activity ) ")
    void setcontentViewOp(Activity activity) {
    }

    /**
     * All three pointcuts bind the same activity parameter, so the single advice below handles
     * annotated methods, adapter calls and setContentView calls alike.
     */
    @Around("(activityOp(activity) || (adapterOp(activity)  || setcontentViewOp(activity)))")
    public void runOnUiThreadActivity(final android.app.Activity activity, final ProceedingJoinPoint joinPoint) {
        try {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            joinPoint.proceed();
                        } catch (Throwable e) {
                            throw RunOnUiThread.<RuntimeException>rethrow(e);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        }
    }

    @Pointcut("(call(void android.widget.BaseAdapter+.*(..)) && (this(fragment) && withincode(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))))")
    void adapterOp2(Fragment fragment) {
    }

    @Pointcut("(execution(@pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread void *(..)) && target(fragment))")
    void fragmentOp(Fragment fragment) {
    }

    @Around("(fragmentOp(fragment) || adapterOp2(fragment))")
    public void runOnUiThreadFragment(final android.support.v4.app.Fragment fragment, final ProceedingJoinPoint joinPoint) {
        try {
            // getActivity can be null, for example when the fragment is not attached. The null and
            // finishing cases then take the else branch.
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            joinPoint.proceed();
                        } catch (Throwable e) {
                            throw RunOnUiThread.<RuntimeException>rethrow(e);
                        }
                    }
                });
            } else {
                // Unlike the View and Activity advice, this advice does not drop the call: it
                // proceeds inline on the calling thread.
                joinPoint.proceed();
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        } catch (Throwable t) {
            throw RunOnUiThread.<RuntimeException>rethrow(t);
        }
    }


    /**
     * Matches the same adapter calls as adapterOp2, but for the platform android.app.Fragment
     * type.
     */
    @Pointcut("(call(void android.widget.BaseAdapter+.*(..)) && (this(fragment) && withincode(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))))")
    void adapterOpFragment(android.app.Fragment fragment) {
    }

    @Pointcut("(execution(@pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread void *(..)) && target(fragment))")
    void fragmentOpFragment(android.app.Fragment fragment) {
    }

    @Around("(fragmentOpFragment(fragment) || adapterOpFragment(fragment))")
    public void runOnUiThreadAndroidFragment(final android.app.Fragment fragment, final ProceedingJoinPoint joinPoint) {
        try {
            // Same flow as the support Fragment advice: attached, non-finishing fragments post to
            // the UI thread, and all other cases proceed inline.
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            joinPoint.proceed();
                        } catch (Throwable e) {
                            throw RunOnUiThread.<RuntimeException>rethrow(e);
                        }
                    }
                });
            } else {
                joinPoint.proceed();
            }
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.e("RunOnUiThread", "run on ui thread around", ex);
            }
        } catch (Throwable t) {
            throw RunOnUiThread.<RuntimeException>rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
