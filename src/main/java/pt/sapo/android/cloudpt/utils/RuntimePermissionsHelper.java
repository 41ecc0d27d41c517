package pt.sapo.android.cloudpt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import pt.sapo.android.cloudpt.R;

/**
 * Use this helper to request runtime permissions on Android M and maintain
 * support for earlier versions.
 * 
 * <li>
 * <ul>
 * {@link #getInstance()} Never create an instance directly, use the static
 * getInstance() method.
 * </ul>
 * 
 * <ul>
 * {@link #setRequestedPermissions(String...)} Set the required permissions list
 * for your application. Pass each permission independently.
 * </ul>
 * 
 * <ul>
 * {@link #checkPermissions(PermissionsListener)} Check if all permissions are
 * granted and request them if needed.
 * </ul>
 * 
 * <ul>
 * {@link #hasPermission(String)} Check if a specific permission is granted
 * </ul>
 * 
 * <ul>
 * {@link #verifyPermissions(int[])} Check the result when onRequestPermissions
 * are called.
 * </ul>
 * 
 * <ul>
 * {@link #showRationaleDialog()} Request a dialog asking the user to grant the
 * permissions(s).
 * </ul>
 * 
 * <ul>
 * {@link #attach(ParentActivity)} Stores a reference to the fragment on an
 * activity.
 * </ul>
 * 
 * <ul>
 * {@link #attach(ParentFrag)} Stores a reference to the fragment on an child
 * fragment manager.
 * </ul>
 * 
 * </li>
 */

public class RuntimePermissionsHelper extends Fragment {

	private static final String TAG = "RuntimePermissionsHelper";

	/**
	 * Results with any other request code are handed on to the superclass unchanged.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1300;

	private PermissionsListener permissionsListenerCallback;

	private String[] appPermissions = null;

	public static RuntimePermissionsHelper getInstance() {
		final RuntimePermissionsHelper permissionsHelper = new RuntimePermissionsHelper();
		// Retained so the instance, with its permissions and listener, survives configuration
		// changes while a request is open.
		permissionsHelper.setRetainInstance(true);
		return permissionsHelper;
	}

	/**
	 * Android Helper to manipulate Marshmallow version runtime permissions.
	 * 
	 * @return true if the Android version is Marshmallow or higher and false if
	 *         not.
	 */
	private static boolean isMorHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static <ParentFrag extends Fragment> RuntimePermissionsHelper attach(
			ParentFrag fragment) {
		return attach(fragment.getChildFragmentManager());
	}

	public static <ParentActivity extends FragmentActivity> RuntimePermissionsHelper attach(
			ParentActivity activity) {
		return attach(activity.getFragmentManager());
	}

	/**
	 * Attaching this fragment instance to the specified FragmentManager.
	 * 
	 * @param fragmentManager
	 *            FragmentManager where to attach this instance.
	 * @return the fragment instance attached to the given manager.
	 */
	private static RuntimePermissionsHelper attach(
			FragmentManager fragmentManager) {
		// The fixed TAG keeps at most one helper per FragmentManager; repeated attach calls return
		// the same instance.
		RuntimePermissionsHelper runtimePermissionsHelper = (RuntimePermissionsHelper) fragmentManager
				.findFragmentByTag(TAG);
		if (runtimePermissionsHelper == null) {
			runtimePermissionsHelper = RuntimePermissionsHelper.getInstance();
			// commit is asynchronous, so the returned fragment may not be attached yet;
			// getActivity can still be null right after attach.
			fragmentManager.beginTransaction()
					.add(runtimePermissionsHelper, TAG).commit();
		}
		return runtimePermissionsHelper;
	}

	public void setRequestedPermissions(String... appPermissions) {
		this.appPermissions = appPermissions;
	}

	/**
	 * Requests the missing permissions, if any.
	 * 
	 * @return true if no request was needed, false if a request was started.
	 */
	public boolean checkPermissions(PermissionsListener permissionsListener) {
		boolean hasPermission = true;

		// Because of the OR, the request path is also taken below M once permissions are set; with
		// no permissions set on M, hasAllPermissions returns true and nothing is requested.
		if (isMorHigher() || appPermissions != null) {
			// The listener is stored only on this path; otherwise it keeps any earlier value.
			this.permissionsListenerCallback = permissionsListener;
			if (!hasAllPermissions()) {
				requestPermissionsForApp();
				hasPermission = false;
			}
		}
		return hasPermission;
	}

	private void requestPermissionsForApp() {
		requestPermissions(appPermissions, PERMISSION_REQUEST_CODE);
	}

	/**
	 * @param requestCode
	 *            - PERMISSION_REQUEST_CODE
	 * @param permissions
	 *            - Permission requests array.
	 * @param grantResults
	 *            - Permission grant results array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {

		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty result array, which the platform sends when the request is interrupted,
			// counts as failure.
			if (verifyPermissions(grantResults)) {
				if (permissionsListenerCallback != null) {
					permissionsListenerCallback.onPermissionsGranted();
				}

			} else {
				// If any permission still warrants a rationale, the dialog is shown and the
				// outcome comes later through onPermissionsDenied; otherwise onPermissionsFailed
				// fires at once.
				if (shouldRequestPermissionRationale(appPermissions)) {
					showRationaleDialog();
				} else if (permissionsListenerCallback != null) {
					permissionsListenerCallback.onPermissionsFailed();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so a detached host is not called back; results arriving after this notify
		// nobody.
		permissionsListenerCallback = null;
	}

	/**
	 * Check that all given permissions have been granted by verifying that each
	 * entry in the given array is of the value
	 * {@link PackageManager#PERMISSION_GRANTED}.
	 * 
	 * @see Activity#onRequestPermissionsResult(int, String[], int[])
	 */
	public boolean verifyPermissions(int[] grantResults) {
		// At least one result must be checked.
		if (grantResults.length < 1) {
			return false;
		}

		// Verify that each required permission has been granted, otherwise
		// return false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks all the previously set permissions.
	 * 
	 * @return true if all permissions are granted or false if not.
	 */
	public boolean hasAllPermissions() {
		if (appPermissions != null) {
			for (String permission : appPermissions) {
				if (!hasPermission(permission)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if a given permission is granted on the current activity context.
	 * 
	 * @param permission
	 *            permission The name of the permission being checked.
	 * @return true if the permission is granted or false if not.
	 */
	public boolean hasPermission(String permission) {
		// Uses the host activity, so this must only run while attached.
		return RuntimePermissionsHelper.hasPermission(getActivity(), permission);
	}

	/**
	 * Checks if a given permission is granted for a given context.
	 * 
	 * @param context
	 *            Application Context is used for the validation.
	 * @param permission
	 *            permission The name of the permission being checked.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean shouldRequestPermissionRationale(String[] permissions) {
		boolean shouldRequestPermissionRationale = false;
		for (String permission : permissions) {
			if (shouldShowRequestPermissionRationale(permission)) {
				shouldRequestPermissionRationale = true;
				break;
			}
		}
		return shouldRequestPermissionRationale;
	}

	public void showRationaleDialog() {
		final Context context = getActivity();
		// Not cancelable, so the only way out is the button, which always reports a denial.
		new AlertDialog.Builder(context)
				.setTitle(R.string.permissions_rationale_dialog_title)
				.setMessage(R.string.permissions_rationale_dialog_message)
				.setCancelable(false)
				.setPositiveButton(R.string.permissions_rationale_ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (permissionsListenerCallback != null) {
									permissionsListenerCallback
											.onPermissionsDenied();
								}
							}
						}).create().show();
	}

	/**
	 * Returned without being shown; the caller decides when to display it.
	 */
	public AlertDialog getNoPermissionsDialog() {
		final Context context = getActivity();
		return new AlertDialog.Builder(context)
				.setTitle(R.string.permissions_no_permissions_dialog_title)
				.setMessage(R.string.permissions_no_permissions_dialog_message)
				.setCancelable(false)
				.setNegativeButton(R.string.permissions_no_permissions_exit_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create();
	}

	public interface PermissionsListener {

		void onPermissionsGranted();

		void onPermissionsDenied();

		void onPermissionsFailed();
	}
}
