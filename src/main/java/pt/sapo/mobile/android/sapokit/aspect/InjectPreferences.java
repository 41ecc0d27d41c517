/*
 * Redirects reads and writes of fields marked @InjectPreference to SharedPreferences entries keyed
 * by the annotation's value, for long, String, boolean, float, int, JSONObject and JSONArray
 * fields. Each get advice obtains the store by handing InjectSystemServices' around advice a
 * closure built over this aspect, then reads the key with a default for that type. Each set advice
 * obtains the store the same way and writes with edit(), put and commit(). One instance is created
 * in the static initializer and handed out by aspectOf, so all advice shares one sharedPreferences
 * field. JSON values are kept as strings and parsed again on every read.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import android.content.SharedPreferences;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;

/**
 * Only the annotation's value picks the stored key, never the object that owns the field, so two
 * annotated fields with the same key, in any classes or instances, read and write one shared
 * entry.
 */
@Aspect
public class InjectPreferences {

	/**
	 * The single instance; it stays null only when construction in the static initializer threw,
	 * and aspectOf then refuses to return it.
	 */
	public static InjectPreferences ajc$perSingletonInstance = null;
	/**
	 * Holds whatever the static initializer caught, so that aspectOf can attach the real cause to
	 * NoAspectBoundException.
	 */
	private static Throwable ajc$initFailureCause;

	/**
	 * The store every advice reads and writes; within this class it is assigned only through the
	 * static set accessor, and any advice reaching it while it is null gets a null store back from
	 * the closure.
	 */
	@Inject SharedPreferences sharedPreferences;

	static {
		// Construction errors are recorded instead of rethrown, so loading the class itself cannot
		// fail; the failure appears later as NoAspectBoundException from aspectOf.
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	/**
	 * Static read access to the package-private field with the instance passed in explicitly;
	 * every sharedPreferences_aroundBody method reads the field through here.
	 */
	public static SharedPreferences ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(InjectPreferences preferences) {
		return preferences.sharedPreferences;
	}

	/**
	 * Static counterpart that assigns the field on the given instance.
	 */
	public static void ajc$inlineAccessFieldSet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(InjectPreferences preferences, SharedPreferences sharedPreferences) {
		preferences.sharedPreferences = sharedPreferences;
	}

	/**
	 * Builds the one instance; it runs once, from the static block.
	 */
	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new InjectPreferences();
	}

	/**
	 * Throws NoAspectBoundException, carrying the recorded cause, when static initialization
	 * failed; otherwise it returns the same instance on every call.
	 */
	public static InjectPreferences aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_InjectPreferences", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	/**
	 * True exactly when the static initializer managed to create the instance.
	 */
	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/**
	 * Runs the closure with the annotation as its only argument and unboxes the Object it returns
	 * to a long through Conversions.
	 */
	static long ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$1$8b4ada60proceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return Conversions.longValue(closure.run(new Object[]{annot}));
	}

	/**
	 * Returns target's sharedPreferences field; the evenly numbered copies below (2 to 26) do the
	 * same for the other advice pairs.
	 */
	static final SharedPreferences sharedPreferences_aroundBody0(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	// Every read of sharedPreferences is routed through InjectSystemServices, which supplies the injected instance.
	@Around(argNames = "annot", value = "(get(long *.*) && @annotation(annot))")
	public long around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$1$8b4ada60(InjectPreference annot) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		// The state array holds this twice, in the order of the self and target parameters of the
		// sharedPreferences_aroundBody methods; the target is the one whose field gets read.
		Object[] state = {this, this};
		// An absent key reads as 0, so a field that was never assigned yields 0L. Example: after
		// 42 is assigned to any field with the same key, this returns 42.
		return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure1(state)).getLong(annot.value(), 0);
	}

	/**
	 * Boxes the long, passes it with the annotation to the closure and discards the closure's
	 * result.
	 */
	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$2$86b9c466proceed(InjectPreference annot, long value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, Conversions.longObject(value)}));
	}

	static final SharedPreferences sharedPreferences_aroundBody2(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Any assignment to an annotated long field goes to the preferences instead of the field.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(long *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$2$86b9c466(InjectPreference annot, long value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// commit() finishes the write before returning, so a read straight afterwards sees the new
		// value; its boolean result is not checked.
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure3(state)).edit().putLong(annot.value(), value).commit();
	}

	/**
	 * Casts the closure's result to String; a null result passes through as null.
	 */
	static String ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$3$5edc6815proceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return (String) closure.run(new Object[]{annot});
	}

	static final SharedPreferences sharedPreferences_aroundBody4(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers reads of annotated String fields.
	 */
	@Around(argNames = "annot", value = "(get(String *.*) && @annotation(annot))")
	public String around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$3$5edc6815(InjectPreference annot) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// An absent key reads as null, unlike the primitive getters, which fall back to zero or
		// false.
		return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure5(state)).getString(annot.value(), null);
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$4$da17a9dbproceed(InjectPreference annot, String value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, value}));
	}

	static final SharedPreferences sharedPreferences_aroundBody6(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated String fields, null included.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(String *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$4$da17a9db(InjectPreference annot, String value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// The value is passed to putString as given, with no substitute for null, unlike the JSON
		// setters below.
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure7(state)).edit().putString(annot.value(), value).commit();
	}

	static boolean ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$5$6f367458proceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return Conversions.booleanValue(closure.run(new Object[]{annot}));
	}

	static final SharedPreferences sharedPreferences_aroundBody8(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers reads of annotated boolean fields.
	 */
	@Around(argNames = "annot", value = "(get(boolean *.*) && @annotation(annot))")
	public boolean around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$5$6f367458(InjectPreference annot) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// An absent key reads as false.
		return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure9(state)).getBoolean(annot.value(), false);
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$6$6014c1beproceed(InjectPreference annot, boolean value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, Conversions.booleanObject(value)}));
	}

	static final SharedPreferences sharedPreferences_aroundBody10(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated boolean fields, storing them through putBoolean.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(boolean *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$6$6014c1be(InjectPreference annot, boolean value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure11(state)).edit().putBoolean(annot.value(), value).commit();
	}

	/**
	 * Unboxes the closure's result to a float through Conversions.
	 */
	static float ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$7$19d05e0cproceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return Conversions.floatValue(closure.run(new Object[]{annot}));
	}

	static final SharedPreferences sharedPreferences_aroundBody12(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	@Around(argNames = "annot", value = "(get(float *.*) && @annotation(annot))")
	public float around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$7$19d05e0c(InjectPreference annot) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// An absent key reads as 0f.
		return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure13(state)).getFloat(annot.value(), 0f);
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$8$c01e2e72proceed(InjectPreference annot, float value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, Conversions.floatObject(value)}));
	}

	static final SharedPreferences sharedPreferences_aroundBody14(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated float fields, storing them through putFloat.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(float *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$8$c01e2e72(InjectPreference annot, float value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure15(state)).edit().putFloat(annot.value(), value).commit();
	}

	/**
	 * Unboxes the closure's result to an int through Conversions.
	 */
	static int ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$9$e12cb29fproceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return Conversions.intValue(closure.run(new Object[]{annot}));
	}

	static final SharedPreferences sharedPreferences_aroundBody16(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	@Around(argNames = "annot", value = "(get(int *.*) && @annotation(annot))")
	public int around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$9$e12cb29f(InjectPreference annot) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// An absent key reads as 0.
		return services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure17(state)).getInt(annot.value(), 0);
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$10$1caa5945proceed(InjectPreference annot, int value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, Conversions.intObject(value)}));
	}

	static final SharedPreferences sharedPreferences_aroundBody18(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated int fields, storing them through putInt.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(int *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$10$1caa5945(InjectPreference annot, int value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure19(state)).edit().putInt(annot.value(), value).commit();
	}

	/**
	 * Casts the closure's result to JSONObject.
	 */
	static JSONObject ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$11$dd44b82bproceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return (JSONObject) closure.run(new Object[]{annot});
	}

	static final SharedPreferences sharedPreferences_aroundBody20(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	@Around(argNames = "annot", value = "(get(JSONObject *.*) && @annotation(annot))")
	public JSONObject around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$11$dd44b82b(InjectPreference annot) {
		try {
			InjectSystemServices services = InjectSystemServices.aspectOf();
			Object[] state = {this, this};
			// The stored text is parsed again on every read, so changing the returned object
			// changes nothing in storage until it is assigned to the field again. An absent key
			// parses "{}" into an empty object.
			return new JSONObject(services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure21(state)).getString(annot.value(), "{}"));
		}catch(JSONException jsonExc) {
			// Text that does not parse, such as "abc", yields a new empty object instead of an
			// exception.
			return new JSONObject();
		}
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$12$d8679a71proceed(InjectPreference annot, JSONObject value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, value}));
	}

	static final SharedPreferences sharedPreferences_aroundBody22(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated JSONObject fields, which are stored as strings.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(JSONObject *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$12$d8679a71(InjectPreference annot, JSONObject value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// Assigning null stores "{}", so the next read returns an empty object rather than null.
		// Any other value is stored as the text its toString() produces.
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure23(state)).edit().putString(annot.value(), value == null ? "{}" : value.toString()).commit();
	}

	static JSONArray ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$13$267da581proceed(InjectPreference annot, AroundClosure closure) throws Throwable {
		return (JSONArray) closure.run(new Object[]{annot});
	}

	static final SharedPreferences sharedPreferences_aroundBody24(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers reads of annotated JSONArray fields.
	 */
	@Around(argNames = "annot", value = "(get(JSONArray *.*) && @annotation(annot))")
	public JSONArray around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$13$267da581(InjectPreference annot) {
		try {
			InjectSystemServices services = InjectSystemServices.aspectOf();
			Object[] state = {this, this};
			// Example: stored text "[1,2]" reads back as an array of two elements; an absent key
			// parses "[]" into an empty array.
			return new JSONArray(services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure25(state)).getString(annot.value(), "[]"));
		}catch(JSONException jsonExc) {
			// Text that does not parse yields a new empty array instead of an exception.
			return new JSONArray();
		}
	}

	static void ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$14$3fb819a7proceed(InjectPreference annot, JSONArray value, AroundClosure closure) throws Throwable {
		Conversions.voidValue(closure.run(new Object[]{annot, value}));
	}

	static final SharedPreferences sharedPreferences_aroundBody26(InjectPreferences self, InjectPreferences target) {
		return ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$sharedPreferences(target);
	}

	/**
	 * Covers assignments to annotated JSONArray fields, which are stored as strings.
	 */
	@Around(argNames = "annot,value", value = "(@annotation(annot) && (set(JSONArray *.*) && args(value)))")
	public void around$pt_sapo_mobile_android_sapokit_aspect_InjectPreferences$14$3fb819a7(InjectPreference annot, JSONArray value) {
		InjectSystemServices services = InjectSystemServices.aspectOf();
		Object[] state = {this, this};
		// Assigning null stores "[]", so a later read returns an empty array rather than null.
		services.ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(new InjectPreferences$AjcClosure27(state)).edit().putString(annot.value(), value == null ? "[]" : value.toString()).commit();
	}
}
