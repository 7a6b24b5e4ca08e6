package com.zalvovan.push

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * The base of the SDK's FCM services: Firebase hands each message from the push server to
 * onMessageReceived(RemoteMessage).
 */
open class FcmListenerService : FirebaseMessagingService()
