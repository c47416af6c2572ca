/*
 * Push SDK service subclass with no behavior of its own.
 */
package com.talletor.ipole.service

import com.igexin.sdk.PushService

class IPolePushService : PushService() {


}
