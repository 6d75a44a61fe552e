/*
 * Checks runtime permissions and either asks for them or runs a callback when they are already
 * held, with all work done inside the constructors. The main constructor tests the given
 * permissions. If any is missing, it starts the system request or a rationale dialog from
 * AppDialogs, stores a flag under the first permission's name and returns. Only when all
 * permissions are granted does it call the listener's onClose. The grant result itself arrives
 * through the activity's permission result under the given request code, not through this class.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.prefs.SecurePreferences
import com.camera.overlay.CameraOverlayActivity
import io.id123.professionalid.R
import model.Organization

/**
 * The no-argument primary constructor does nothing; both secondary constructors delegate to it
 * first.
 */
class PermissionRequester() {
    /**
     * Camera shortcut: request code 8, no rationale when the system prompt is due.
     * CameraOverlayActivity opens with request code 2 only if the camera is already granted. With
     * fromCamera false, the gallery opens with request code 1.
     */
    constructor(mActivity: FragmentActivity, fromCamera: Boolean) : this() {
        // The nested requester does all its work while it is being built, and the new object is
        // not kept.
        if (fromCamera) {
            PermissionRequester(
                AppState.CAMERA_PERMISSIONS,
                8,
                mActivity,
                false,
                mActivity.getString(R.string.grant_camera_access),
                mActivity.getString(R.string.here_needs_camera_scanner_permission),
                object : ClickListener {
                    override fun onClose() {
                        AppUtils.startActivityForResultSimple(
                            mActivity,
                            CameraOverlayActivity::class.java,
                            2,
                            true
                        )
                    }
                })
        } else {
            AppUtils.openGallery(mActivity, 1)
        }
    }

    /**
     * Needs an Activity as context, since it is cast to one, and at least one permission.
     * requestCode may be null only while every permission is already granted, since each request
     * path applies !! to it.
     */
    constructor(
        permissionsRequired: Array<String>,
        requestCode: Int?,
        context: Context,
        showRationale: Boolean,
        title: String?,
        value: String,
        IDialogPermissionListener: ClickListener
    ) : this() {
        val sharedPreferenceData = SecurePreferences()
        // A context that is not an Activity fails this cast with ClassCastException before any
        // check runs.
        val activity: Activity = context as Activity
        // Exactly two permissions take the two-permission checks; any other count checks only the
        // first entry.
        val permissionCount = permissionsRequired.size
        if (showRationale) {
            // With two permissions, the rationale dialog is shown if either one needs a rationale;
            // otherwise the system prompt appears directly.
            if (permissionCount == 2) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[0]
                    ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[1]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after the user blocks further prompts, so in both cases the system
                    // prompt is requested directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissionsRequired[0]
                        ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissionsRequired[1]
                        )
                    ) { // Showing the permission screen
                        // Asks for both permissions together under requestCode; the outcome comes
                        // back in the activity's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity, permissionsRequired, requestCode!!)
                    } else { // Showing the rationale popup
                        // Choosing the dialog requests nothing by itself: the request is made from
                        // the callback's onCancel, and the other callbacks do nothing.
                        AppDialogs(
                            activity,
                            title, value,
                            activity.resources.getString(R.string.give_permission),
                            activity.resources.getString(R.string.cancel),
                            object : ActionCallback {
                                override fun onResult(
                                    selectedIndex: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                override fun onMessage(input: CharSequence) {}
                                override fun onCancel() {
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        permissionsRequired,
                                        requestCode!!
                                    )
                                }

                                override fun onDone() {}
                            })
                    }
                    // The flag is written right after the prompt starts, before the user answers,
                    // and the return keeps onClose from running.
                    sharedPreferenceData.putBoolean(activity, permissionsRequired[0], true)
                    return
                }
            } else {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[0]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // With one permission, the rationale dialog is shown when the system reports
                    // one is due; otherwise the system prompt is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissionsRequired[0]
                        )
                    ) {
                        AppDialogs(
                            activity,
                            title, value,
                            activity.resources.getString(R.string.give_permission),
                            activity.resources.getString(R.string.cancel),
                            object : ActionCallback {
                                override fun onResult(
                                    selectedIndex: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                override fun onMessage(input: CharSequence) {}
                                override fun onCancel() {
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        permissionsRequired,
                                        requestCode!!
                                    )
                                }

                                override fun onDone() {}
                            })
                    } else {  // Showing the permission screen
                        ActivityCompat.requestPermissions(activity, permissionsRequired, requestCode!!)
                    }
                    sharedPreferenceData.putBoolean(activity, permissionsRequired[0], true)
                    return
                }
            }
        } else {
            // Without showRationale, two permissions go straight to the system prompt with no
            // dialog.
            if (permissionCount == 2) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[0]
                    ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[1]
                    ) != PackageManager.PERMISSION_GRANTED
                ) { // Showing the permission screen
                    // The flag is stored here too, so every path that starts a prompt marks the
                    // first permission's name.
                    ActivityCompat.requestPermissions(activity, permissionsRequired, requestCode!!)
                    sharedPreferenceData.putBoolean(activity, permissionsRequired[0], true)
                    return
                }
            } else {
                // The single-permission path here matches the one under showRationale: a rationale
                // dialog is still shown when the system reports one is due.
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permissionsRequired[0]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissionsRequired[0]
                        )
                    ) {
                        AppDialogs(
                            activity,
                            title, value,
                            activity.resources.getString(R.string.give_permission),
                            activity.resources.getString(R.string.cancel),
                            object : ActionCallback {
                                override fun onResult(
                                    selectedIndex: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }

                                override fun onMessage(input: CharSequence) {}
                                override fun onCancel() {
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        permissionsRequired,
                                        requestCode!!
                                    )
                                }

                                override fun onDone() {}
                            })
                    } else {  // Showing the permission screen
                        ActivityCompat.requestPermissions(activity, permissionsRequired, requestCode!!)
                    }
                    sharedPreferenceData.putBoolean(activity, permissionsRequired[0], true)
                    return
                }
            }
        }
        // All permissions already granted
        IDialogPermissionListener.onClose()
    }
}
