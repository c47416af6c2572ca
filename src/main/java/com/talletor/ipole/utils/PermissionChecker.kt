package com.talletor.ipole.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import com.yanzhenjie.permission.AndPermission

/**
 * Runtime permission checks on top of AndPermission.
 */
object PermissionChecker {

    /**
     * The permissions the app asks for at start: phone state for the push and statistics SDKs,
     * storage for downloads and pictures.
     */
    fun getPermissions(): Array<String> {
        return arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        return AndPermission.hasPermission(context, permission)
    }

    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        return AndPermission.hasPermission(context, *permissions)
    }

    /**
     * True when some denied permission was refused with "don't ask again", so only the system
     * settings screen can grant it now.
     */
    fun shouldShowRationale(activity: Activity, deniedPermissions: List<String>): Boolean {
        return AndPermission.hasAlwaysDeniedPermission(activity, deniedPermissions)
    }

    /**
     * Offers to open this app's settings screen; the return comes to the activity's
     * onActivityResult with requestCode.
     */
    fun showSettingDialog(activity: Activity, requestCode: Int) {
        AndPermission.defaultSettingDialog(activity, requestCode).show()
    }
}
