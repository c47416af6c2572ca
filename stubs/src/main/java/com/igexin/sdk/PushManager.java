// Stand-in for the Getui push SDK, which no registry serves: keeps push on/off, the client id and the alias in memory and hands messages to the registered GTIntentService; it has no server.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * initialize() gives the device a client id; registerPushIntentService() names the service whose
 * callbacks receive the client id, command results (bind / unbind alias) and messages. Push is on
 * until turnOffPush(). Command results are posted to the main thread, as they would come later
 * from a server. {@link #deliverTransmitMessage} hands a payload to the service, as an incoming
 * push would.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger serial = new AtomicInteger();

    private Context appContext;
    private Class<? extends GTIntentService> intentServiceClass;
    private GTIntentService intentService;
    private String clientId;
    private boolean clientIdReported;
    private boolean pushOn = true;
    private String alias;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, Class<? extends Service> pushService) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (clientId == null) clientId = UUID.randomUUID().toString().replace("-", "");
        reportClientId();
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        if (appContext == null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (service != intentServiceClass) {
            intentServiceClass = service;
            intentService = null;
            clientIdReported = false;
        }
        reportClientId();
    }

    /** The first time both a client id and a service exist, the service is told the pid, the id and the online state. */
    private void reportClientId() {
        if (clientIdReported || clientId == null || intentServiceClass == null) return;
        clientIdReported = true;
        final String id = clientId;
        final boolean online = pushOn;
        post(new Callback() {
            @Override
            public void run(GTIntentService service, Context context) {
                service.onReceiveServicePid(context, Process.myPid());
                service.onReceiveClientId(context, id);
                service.onReceiveOnlineState(context, online);
            }
        });
    }

    public synchronized boolean isPushTurnedOn(Context context) {
        return pushOn;
    }

    public synchronized void turnOnPush(Context context) {
        pushOn = true;
    }

    public synchronized void turnOffPush(Context context) {
        pushOn = false;
    }

    /** Binds the alias to this client; the result (code "0") reaches onReceiveCommandResult. */
    public synchronized boolean bindAlias(Context context, String alias) {
        if (alias == null || alias.isEmpty()) return false;
        this.alias = alias;
        postResult(new BindAliasCmdMessage(nextSn(), "0"));
        return true;
    }

    /** Removes the alias if it is the bound one; the result (code "0") reaches onReceiveCommandResult. */
    public synchronized boolean unBindAlias(Context context, String alias, boolean isSeft) {
        if (alias == null || alias.isEmpty()) return false;
        if (alias.equals(this.alias)) this.alias = null;
        postResult(new UnBindAliasCmdMessage(nextSn(), "0"));
        return true;
    }

    /** The alias bound now, or null. */
    public synchronized String getAlias() {
        return alias;
    }

    /** A receipt for a received message: accepted when it names a task and a message. */
    public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return clientId != null && taskId != null && messageId != null;
    }

    /**
     * An incoming transparent message: builds a GTTransmitMessage and calls onReceiveMessageData on
     * the registered service, on the calling thread. Returns false (nothing delivered) when push is
     * off or no service is registered.
     */
    public boolean deliverTransmitMessage(String taskId, String messageId, byte[] payload) {
        GTIntentService service;
        GTTransmitMessage message;
        synchronized (this) {
            if (!pushOn || intentServiceClass == null || appContext == null) return false;
            service = service();
            message = new GTTransmitMessage(appId(), taskId, messageId, appContext.getPackageName(), clientId, payload);
        }
        service.onReceiveMessageData(appContext, message);
        return true;
    }

    private String nextSn() {
        return String.valueOf(System.currentTimeMillis()) + serial.incrementAndGet();
    }

    private void postResult(final GTCmdMessage message) {
        post(new Callback() {
            @Override
            public void run(GTIntentService service, Context context) {
                service.onReceiveCommandResult(context, message);
            }
        });
    }

    private interface Callback {
        void run(GTIntentService service, Context context);
    }

    private void post(final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GTIntentService service;
                Context context;
                synchronized (PushManager.this) {
                    if (intentServiceClass == null || appContext == null) return;
                    service = service();
                    context = appContext;
                }
                callback.run(service, context);
            }
        });
    }

    /** The one instance of the registered service class, made on first use. */
    private GTIntentService service() {
        if (intentService == null) {
            try {
                intentService = intentServiceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + intentServiceClass, e);
            }
            intentService.attach(appContext);
            intentService.onCreate();
        }
        return intentService;
    }

    /** The app id the manifest gives in meta-data PUSH_APPID, if any. */
    private String appId() {
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            Object id = data != null ? data.get("PUSH_APPID") : null;
            return id != null ? id.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
