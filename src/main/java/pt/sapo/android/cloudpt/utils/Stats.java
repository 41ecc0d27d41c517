/*
 * Reports page views and clicks to SapoAnalytics, but only when a boolean preference is on. The
 * preference key comes from the @InjectPreference annotation on sendStats. That annotation is
 * fetched once by reflection and cached in sendStatsAnnotation. Each count method checks the
 * preference through an advice method, builds a metric on the default tracker of the context held
 * by InjectContext, and sends it. countMenuClick turns a menu id into an action name and hands off
 * to countClick. Any throwable from these steps reaches the caller unchanged through rethrow.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.annotation.Annotation;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.sapokit.analytics.AnalyticsMetrics;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.aspect.InjectContext;
import pt.sapo.mobile.android.sapokit.aspect.InjectPreferences;
import pt.sapo.mobile.android.sapokit.aspect.InjectPreferences$AjcClosure9;
import pt.sapo.mobile.android.sapokit.aspect.InjectSystemServices;

public class Stats {

    private static final String TAG = "Stats";

    // cached @InjectPreference annotation of sendStats
    private static Annotation sendStatsAnnotation;

    /**
     * Reads in this class take the context from the InjectContext aspect through contextAdvice
     * rather than from this field.
     */
    @Inject
    public static Context context;

    // injected read of context
    private static Context contextAdvice(final InjectContext aspect, final AroundClosure closure) {
        return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
    }

    /**
     * Same read as contextAdvice, used by countMenuClick to resolve resource names.
     */
    private static Context contextAdviceForMenu(final InjectContext aspect, final AroundClosure closure) {
        return InjectContext.ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(aspect);
    }


    /**
     * The count methods reach this field only through reflection, to get its annotation, whose
     * value "statistics" is the key looked up by the advice methods.
     */
    @InjectPreference("statistics")
    static boolean sendStats;

    // injected read of sendStats from the shared preferences
    private static boolean sendStatsAdvice(final InjectPreferences aspect,
            InjectPreference annot, final AroundClosure closure) {
        // Asks InjectSystemServices' around method for an object and reads annot.value() from it
        // with getBoolean, so a key that was never stored counts as false.
        InjectSystemServices services = InjectSystemServices.aspectOf();
        Object[] closureState = {aspect, aspect};
        return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure9(closureState))
                .getBoolean(annot.value(), false);
    }

    protected static AnalyticsMetrics.MetricBuilder getMetricBuilder(AnalyticsMetrics.Metric metric) {
        // The injected context must be a ContextWrapper, or this cast throws ClassCastException;
        // metric.name() is passed as the builder's name.
        Tracker tracker = SapoAnalytics.getInstance((ContextWrapper) contextAdvice(InjectContext.aspectOf(),
                null)).getDefaultTracker();
        return new AnalyticsMetrics.MetricBuilder(tracker, metric, metric.name(), true);
    }

    public static void countPageView(String section) {
        try {
            InjectPreferences preferences = InjectPreferences.aspectOf();
            // A null cache means the annotation has not yet been fetched. Concurrent first calls
            // may each look it up, and each stores the same annotation.
            Annotation annotation = sendStatsAnnotation;
            if (annotation == null) {
                annotation = Stats.class.getDeclaredField("sendStats").getAnnotation(InjectPreference.class);
                sendStatsAnnotation = annotation;
            }
            if (sendStatsAdvice(preferences, (InjectPreference) annotation, null)) {
                Stats.getMetricBuilder(AnalyticsMetrics.Metric.PageView).addSection(section).build(true).send();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void countClick(String section, String subSection, String detail) {
        try {
            InjectPreferences preferences = InjectPreferences.aspectOf();
            Annotation annotation = sendStatsAnnotation;
            if (annotation == null) {
                annotation = Stats.class.getDeclaredField("sendStats").getAnnotation(InjectPreference.class);
                sendStatsAnnotation = annotation;
            }
            // A click whose subSection is "statistics" is sent even when the preference is off.
            if (sendStatsAdviceForClick(preferences, (InjectPreference) annotation, null)
                    || "statistics".equals(subSection)) {
                Stats.getClickMetricBuilder().addSection(section).addSubSection(subSection)
                        .addActionDetail(detail).build(true).send();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    protected static AnalyticsMetrics.MetricBuilder getClickMetricBuilder() {
        // Every click metric is an Actions metric with action type Click; callers add section,
        // subsection and detail afterwards.
        return Stats.getMetricBuilder(AnalyticsMetrics.Metric.Actions).addAction(AnalyticsMetrics.ActionType.Click);
    }

    public static void countMenuClick(String section, int menuId) {
        try {
            InjectPreferences preferences = InjectPreferences.aspectOf();
            Annotation annotation = sendStatsAnnotation;
            if (annotation == null) {
                annotation = Stats.class.getDeclaredField("sendStats").getAnnotation(InjectPreference.class);
                sendStatsAnnotation = annotation;
            }
            // The preference is checked here and again inside countClick.
            if (sendStatsAdviceForMenu(preferences, (InjectPreference) annotation, null)) {
                // The menu item's resource entry name becomes the action detail, so menuId must be
                // a valid resource id.
                String actionDetail = contextAdviceForMenu(InjectContext.aspectOf(), null).getResources()
                        .getResourceEntryName(menuId);
                // Only the first letter is upper-cased, so an entry name "refresh" becomes
                // "Refresh". An empty name would make charAt(0) throw.
                actionDetail = new StringBuilder().append(Character.toUpperCase(actionDetail.charAt(0)))
                        .append(actionDetail.substring(1)).toString();
                // Menu clicks always use the subsection "Menu", so they take the preference check
                // and never the "statistics" exception.
                Stats.countClick(section, "Menu", actionDetail);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Identical lookup to sendStatsAdvice, used by countClick.
     */
    private static boolean sendStatsAdviceForClick(final InjectPreferences aspect,
            InjectPreference annot, final AroundClosure closure) {
        InjectSystemServices services = InjectSystemServices.aspectOf();
        Object[] closureState = {aspect, aspect};
        return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure9(closureState))
                .getBoolean(annot.value(), false);
    }

    /**
     * Identical lookup to sendStatsAdvice, used by countMenuClick.
     */
    private static boolean sendStatsAdviceForMenu(final InjectPreferences aspect,
            InjectPreference annot, final AroundClosure closure) {
        InjectSystemServices services = InjectSystemServices.aspectOf();
        Object[] closureState = {aspect, aspect};
        return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure9(closureState))
                .getBoolean(annot.value(), false);
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through as they are.
        // The RuntimeException return type lets callers write throw rethrow(e), ending the catch
        // branch for the compiler.
        throw (T) thrown;
    }

}
