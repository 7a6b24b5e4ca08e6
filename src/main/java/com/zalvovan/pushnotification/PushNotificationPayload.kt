/*
 * A plain holder that LocalPushNotification reads when scheduling: the message goes to PushImpl as
 * the text and the extras as its map, and both may stay null.
 */
package com.zalvovan.pushnotification

/**
 * What a local push shows (message) and hands to the app it opens (extras, such as "deeplink").
 */
class PushNotificationPayload {
    var message: String? = null
    var extras: Map<String, Any?>? = null
}
