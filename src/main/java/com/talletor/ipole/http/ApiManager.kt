/*
 * Builds one Retrofit instance, reached through a lazily created singleton, that talks to
 * AppConfig.prefix with Gson conversion and RxJava2 call adapters. Its OkHttp client uses
 * 30-second connect and read timeouts, TLS with the platform's default trust manager, body logging
 * in debug builds and a token header interceptor. Interceptors run in the order they are added, so
 * the logger sees each request before the token header is attached.
 */
package com.talletor.ipole.http

import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.global.MyApplication
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class ApiManager private constructor() {

    private val retrofit: Retrofit

    /**
     * Each read calls retrofit.create, producing a new ApiService proxy.
     */
    val api: ApiService
        get() = retrofit.create(ApiService::class.java)
    private val connectTimeout = 30L
    private val readTimeout = 30L

    private val tokenInterceptor: Interceptor = TokenInterceptor

    /**
     * This init block runs after the property initializers above it, so the timeouts and
     * tokenInterceptor are already set when createClient reads them; placed above them, it would
     * see zero timeouts and a null interceptor.
     */
    init {
        retrofit = Retrofit.Builder()
                .baseUrl(AppConfig.prefix)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(createClient())
                .build()
    }

    private fun createClient(): OkHttpClient {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates; the
        // check below requires exactly one X509TrustManager, which sslSocketFactory needs
        // alongside the socket factory.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers = trustManagerFactory.trustManagers
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        val trustManager = trustManagers[0] as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        val sslSocketFactory = sslContext.socketFactory
        return OkHttpClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, trustManager)
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(tokenInterceptor)
                .build()
    }

    private fun createLoggingInterceptor(): HttpLoggingInterceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.setLevel(if (MyApplication.isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        return httpLoggingInterceptor
    }

    companion object {

        /**
         * by lazy is synchronized by default, so only one ApiManager is built on first access,
         * even across threads.
         */
        val instance: ApiManager by lazy {
            ApiManager()
        }
    }
}
