/*
 * Writes debug log lines for entry into Activity and Service methods, for the result of the two
 * Utils URL calls, and for requests and non-success responses of DiscoHttpClient.execute. Each
 * piece of advice checks Log.isDebug before logging. Classes in the woven form are left out of
 * entry matching and reach logEntry through the forwarding method instead. One instance is created
 * by the static initializer and returned by aspectOf.
 */
package pt.sapo.android.cloudpt.aspects;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

import pt.sapo.mobile.android.sapokit.common.Log;

@Aspect
public class Logging {

	public static Logging ajc$perSingletonInstance = null;
	/**
	 * Holds any exception thrown while building the instance, so that aspectOf can attach it to
	 * NoAspectBoundException.
	 */
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new Logging();
	}

	public static Logging aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_cloudpt_aspects_Logging", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/**
	 * Forwards to logEntry, so a direct call produces the same entry line as the matched advice.
	 */
	public void ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(JoinPoint jp) {
		logEntry(jp);
	}
	
	/**
	 * The tag is public and not final, but there is only one instance, so every log line shares
	 * it.
	 */
	public String TAG = "LogAspect";

    /**
     * Matches every method executed on any Activity or Service subclass outside the woven form
     * (which logs itself), so entry logging covers lifecycle callbacks as well.
     */
    @Pointcut("(execution(* android.app.Activity+.*(..)) || execution(* android.app.Service+.*(..))) && !wovenForm()") void tolog1() {}

    /**
     * Classes in the woven form: they call Logging and IndeterminateProgress themselves and
     * declare their own ajc$tjp_N fields, which woven join-point advice would declare again.
     */
    @Pointcut("within(pt.sapo.android.cloudpt.ui.Shares || pt.sapo.android.cloudpt.ui.ShareLink || pt.sapo.android.cloudpt.services.Downloader"
    		+ " || pt.sapo.android.cloudpt.ui.CommonFiles || pt.sapo.android.cloudpt.ui.Files || pt.sapo.android.cloudpt.ui.Detail"
    		+ " || pt.sapo.android.cloudpt.ui.PhotoGallery || pt.sapo.android.cloudpt.ui.Login || pt.sapo.android.cloudpt.ui.PIN"
    		+ " || pt.sapo.android.cloudpt.ui.Preferences || pt.sapo.android.cloudpt.ui.Preferences2 || pt.sapo.android.cloudpt.ui.Sender"
    		+ " || pt.sapo.android.cloudpt.ui.OnlinePicker || pt.sapo.android.cloudpt.ui.MediaPlayerUI || pt.sapo.android.cloudpt.ui.MediaPlayerUI2)")
    public void wovenForm() {}
    
	@Before("tolog1()")
    public void logEntry(JoinPoint jp){if(Log.isDebug()){
		// For example, entering onCreate on the Files activity with a null Bundle logs
		// "Files.onCreate(..)" with "parms=[null]".
		String s = jp.getSignature().toShortString();
		Log.d(TAG, "=========== entering " + s + ", parms=" + Arrays.toString(jp.getArgs()));
	}}

    @Around("(call(String Utils.getURLasString(String)) || call(String Utils.postURLasString(String)))")
    public String aroundUrlCall(ProceedingJoinPoint pjp, JoinPoint parent) throws Throwable {
        // The call proceeds first, so nothing is logged when it throws, and the result is returned
        // unchanged after the URL argument and the result are logged.
        final String result = (String) pjp.proceed();
        if(Log.isDebug()) {
			Log.d(TAG, "=========== url=" + Arrays.toString(parent.getArgs()) + ", result = " + result);
		}
        return result;
    }

	/**
	 * Matches execution of the one-argument execute method that returns an HttpResponse.
	 */
	@Pointcut("execution(org.apache.http.HttpResponse pt.sapo.android.cloudpt.oauth.DiscoHttpClient.execute(*))") void httpExecute() {}

    /**
     * args(request) binds only when the argument is an HttpRequestBase; requests of other types
     * skip this advice.
     */
    @Before("(httpExecute() && args(request))")
    public void logRequest(HttpRequestBase request) {if(Log.isDebug()) {
		Log.d(TAG, "request="+request.getURI());
	}}
	
	/**
	 * Runs only when execute returns normally; a thrown exception bypasses the response logging.
	 */
	@AfterReturning(pointcut="httpExecute()", returning="response")
	public void logResponse(HttpResponse response) throws IOException  {
    	if(Log.isDebug()) Log.d(TAG, "====================== execute returned!");

		// Status 200 and 206 count as success and get no detail; for example a 401 logs the
		// status, each header and the body.
		if (Log.isDebug() && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {

			Log.d(TAG, "====================== execute returned with "+response.getStatusLine().getStatusCode());

			Log.w(TAG,"Status="+response.getStatusLine().getStatusCode());
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				// Each header is written as a warning line "name:value" ending in a newline.
				Log.w(TAG,String.format("%s:%s\n", header.getName(), header.getValue()));
			}

			// The entity is buffered first, so the caller can still read the body after it is logged.
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				Log.d(TAG, "response="+EntityUtils.toString(response.getEntity()));
			}
		}
	}
}
