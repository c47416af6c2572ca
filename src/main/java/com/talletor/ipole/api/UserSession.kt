/*
 * Keeps the logged-in user's fields and a few app flags. Each is cached in memory and backed by
 * the PrefsStore from AppPreferences. Getters treat the empty value (0, an empty string, or the
 * flag's default) as "not loaded" and reread their key, so values survive process restarts.
 * Setters write to storage, then to the cache. saveUserInfo fills the session and binds a push
 * alias to the user id. logout unbinds that alias, then calls clearSession, which wipes storage
 * and writes back firstInstall and, when isUsing is set, isUsing and the phone number.
 */
package com.talletor.ipole.api

import android.text.TextUtils
import com.igexin.sdk.PushManager
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.global.MyApplication

object UserSession {

    private var _userId: Int = 0

    var userId: Int
        get() {
            // Zero doubles as "no user", which the splash screens check, so while no id is stored
            // every read goes back to storage.
            if (_userId == 0) {
                _userId = AppPreferences.prefs.getInt("userId", 0)
            }
            return _userId
        }
        set(value) {
            AppPreferences.prefs.putInt("userId", value)
            _userId = value
        }

    private var _account: String? = null

    var account: String?
        get() {
            if (_account.isNullOrEmpty()) {
                _account = AppPreferences.prefs.getString("account", "") ?: ""
            }
            return _account ?: ""
        }
        set(value) {
            // Null or empty input is ignored, so this setter cannot clear the account;
            // clearSession resets _account directly instead.
            if (value.isNullOrEmpty()) {
                return
            }
            AppPreferences.prefs.putString("account", value)
            _account = value
        }


    private var _token: String? = null

    var token: String?
        get() {
            if (_token.isNullOrEmpty()) {
                _token = AppPreferences.prefs.getString("token", "") ?: ""
            }
            return _token ?: ""
        }
        set(value) {
            if (value.isNullOrEmpty()) {
                return
            }
            AppPreferences.prefs.putString("token", value)
            _token = value
        }
    private var reserved: String? = null

    var cellPhone: String? = null
        get() {
            if (field.isNullOrEmpty()) {
                field = AppPreferences.prefs.getString("cellPhone", "") ?: ""
            }
            return field ?: ""
        }
        set(value) {
            if (value.isNullOrEmpty()) {
                return
            }
            AppPreferences.prefs.putString("cellPhone", value)
            field = value
        }
    var headPic: String? = null
        get() {
            if (field.isNullOrEmpty()) {
                field = AppPreferences.prefs.getString("headPic", "")
            }
            return field ?: ""
        }
        set(value) {
            val sp = AppPreferences.prefs
            // A null value leaves storage untouched but empties the cache. The next read then
            // reloads the old stored picture, e.g. "a.png" is stored, null is set, and the next
            // get still yields "a.png".
            if (value != null) {
                sp.putString("headPic", value)
            }
            field =  value ?: ""
        }
    var myFanNum: Int = 0
        get() {
            if (field == 0) {
                field = AppPreferences.prefs.getInt("myFanNum", 0)
            }
            return field
        }
        set(value) {
            AppPreferences.prefs.putInt("myFanNum", value)
            field = value
        }

    // 第一次打开应用
    var firstInstall: Boolean = true
        get() {
            // Once false is cached it is never reread; a cached true rereads storage on every
            // access.
            if (field) {
                field = AppPreferences.prefs.getBoolean("firstInstall", true)
            }
            return field
        }
        set(value) {
            AppPreferences.prefs.putBoolean("firstInstall", value)
            field = value
        }
    var firstInstall2: Boolean = true
        get() {
            if (field) {
                field = AppPreferences.prefs.getBoolean("firstInstall2", true)
            }
            return field
        }
        set(value) {
            AppPreferences.prefs.putBoolean("firstInstall2", value)
            field = value
        }
    var isUsing: Boolean? = false
        get() {
            if (field == false) {
                field = AppPreferences.prefs.getBoolean("isUsing", false)
            }
            return field ?: false
        }
        set(value) {
            // A null value is stored as false.
            AppPreferences.prefs.putBoolean("isUsing", value ?: false)
            field = value
        }

    // json字符串
    var jsonString: String? = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                field = AppPreferences.prefs.getString("jsonString", "")
            }
            return field ?: ""
        }
        set(value) {
            val sp = AppPreferences.prefs
            if (value != null) {
                sp.putString("jsonString", value)
            }
            field = value?:""
        }

    fun saveUserInfo(userInfo: UserInfo) {
        // userId is set first so the alias bound below uses the new id. A null name or mobile is
        // ignored by its setter, so the previous account or phone number is kept.
        userId = userInfo.id
        account = userInfo.name
        headPic = userInfo.headPic
        token = userInfo.token
        cellPhone = userInfo.mobile ?: ""
        // Only positive ids get a push alias.
        if(userId>0) {
            PushManager.getInstance().bindAlias(MyApplication.appContext, userId.toString());
        }
    }

    fun logout() {
        // Reads through the getter, so an id stored by an earlier process is also unbound.
        if(userId>0){
            PushManager.getInstance().unBindAlias(MyApplication.appContext,userId.toString() ,false);
        }
        clearSession()
    }

    fun clearSession() {
        // The backing fields are reset directly because the account and token setters ignore empty
        // values. With _userId at 0, the next read goes to storage, which after clear() yields 0.
        _userId = 0
        _account = ""
        _token = ""
        reserved = ""
        // These go through their setters, which write empty or 0 to storage just before clear()
        // wipes it.
        headPic = ""
        myFanNum = 0
        jsonString = ""
        var sp = AppPreferences.prefs
        if (cellPhone.isNullOrEmpty()) {
            cellPhone = cellPhone
        }
        firstInstall = firstInstall//防止清除掉 firstInstall 字段
        sp.clear()
        // After clear(), a cached true is returned as is and written back along with the cached
        // phone number. A cached false rereads the emptied store, gets false, and the phone number
        // is not restored.
        if (isUsing == true) {
            isUsing = true
            cellPhone = cellPhone
        }
        // A cached false is written back as is. A cached true rereads the emptied store, gets the
        // default true and stores it, so the flag survives the clear.
        firstInstall = firstInstall
    }
}
