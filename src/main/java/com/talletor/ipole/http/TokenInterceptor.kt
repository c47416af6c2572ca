/*
 * Adds the session token as a "token" header to each request, passes requests on unchanged when no
 * token is set, and logs a 401 code without retrying.
 */
package com.talletor.ipole.http

import android.text.TextUtils
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.utils.Logger
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

internal object TokenInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read on every request, so a changed session token applies to the next call.
        val token = UserSession.token
        val oldRequest = chain.request()
        if (TextUtils.isEmpty(token)) {
            return chain.proceed(oldRequest)
        }
        val request = oldRequest.newBuilder()
                .addHeader("token", token)
                .build()
        val response = chain.proceed(request)
        if (response.code() == 401) {
            Logger.error("", response.code().toString())
        }

        return response
    }
}
