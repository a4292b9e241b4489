/*
 * The notification listener that the manifest declares. It does nothing itself: the user's grant
 * to it is what lets Tocador read other apps' media sessions.
 */
package app.ixrirel.launcher

import android.service.notification.NotificationListenerService

class Midia : NotificationListenerService()
