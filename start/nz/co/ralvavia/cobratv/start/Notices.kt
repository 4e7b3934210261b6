package nz.co.ralvavia.cobratv.start

import android.app.Notification
import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/**
 * The device's notification shade is a host: it keeps what the app posts, as Robolectric's does, and
 * tells [shown] of each notification posted, changed or cancelled, with its title, text and actions.
 */
@Implements(NotificationManager::class)
class Notices : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
        val actions = notification.actions.orEmpty().joinToString(", ") { it.title }
        shown("android: notification $id \"$title\" \"$text\" [$actions]")
    }

    @Implementation
    override fun cancel(tag: String?, id: Int) {
        val posted = activeNotifications.any { it.id == id && it.tag == tag }
        super.cancel(tag, id)
        if (posted) shown("android: notification $id cancelled")
    }

    companion object {
        /** Hears each line; the start prints it. */
        @Volatile var shown: (String) -> Unit = {}
    }
}
