/*
 * Builds and posts notifications on the channel builders. sendNotification creates a builder for
 * the requested channel, ALARM by default. On Android N and later, it first posts a group summary
 * for that channel and tags the notification with the channel ID as its group key. It then sets
 * title, expandable text, sound, an optional tap intent, auto-cancel and icon. The caller's lambda
 * runs last, and the notification is posted under an ID derived from its text.
 * sendDefaultNotification forwards to sendNotification with every optional argument left at its
 * default.
 */
package com.obnefen.milktime.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnefen.milktime.R

class NotificationHelper {
    fun sendNotification(
        context: Context,
        title: String,
        text: String,
        intent: PendingIntent?,
        channelInfo: NotificationChannelInfo = NotificationChannelInfo.ALARM,
        @DrawableRes iconResId: Int = R.drawable.milk_bottle,
        @ColorRes colorResId: Int = R.color.colorBf,
        builder: NotificationCompat.Builder.() -> Unit = { }
    ) {
        // Creating the builder also registers the channel on O and later, so the channel exists
        // before anything is posted to it.
        val notificationBuilder = context.createNotificationBuilder(
            channelInfo = channelInfo,
            colorResId = colorResId
        )

        // The summary is posted again on every send, but its ID is fixed per channel, so each post
        // replaces the previous summary instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            postNotification(context, title, channelInfo, iconResId, colorResId)

            // チャンネルごとのグループにまとめる
            notificationBuilder.setGroup(channelInfo.getChannelId())

        }
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(text)
        )
        // On O and later, the channel's own sound setting governs what plays, so this
        // per-notification sound only takes effect on older versions.
        notificationBuilder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.notification_sound))
        if (intent != null) {
            // 通知がタップされたときに開始するアクティビティを指定する PendingIntent
            notificationBuilder.setContentIntent(intent)
        }

        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSmallIcon(iconResId)

        // Runs after all the defaults above, so anything the caller sets in the lambda overrides
        // them.
        builder(notificationBuilder)

        // The ID is text.hashCode(), so a notification with identical text replaces the earlier
        // one, while different text adds a new entry. The title plays no part in the ID.
        val notificationManager = NotificationManagerCompat.from(context)
        // ユニークな識別子を指定して、デバイス上の通知を表示します。
        notificationManager.notify(text.hashCode(), notificationBuilder.build())
    }

    fun sendDefaultNotification(
        context: Context,
        title: String,
        text: String,
        intent: PendingIntent?
    ) {
        sendNotification(context, title, text, intent)
    }

    // グループの概要通知を表示する
    private fun postNotification(
        context: Context,
        title: String,
        channelInfo: NotificationChannelInfo,
        iconResId: Int,
        @ColorRes colorResId: Int,
    ) {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)

        // The summary carries the title only as summary text and has no content text.
        // setGroupSummary(true) lets the system collapse every notification with this group key
        // beneath it.
        val notification = context.createNotificationBuilder(channelInfo, colorResId)
            .setStyle(NotificationCompat.BigTextStyle().setSummaryText(title))
            .setSmallIcon(iconResId)
            .setGroup(channelInfo.getChannelId())
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()
        // Keyed by the hash of the channel ID, so there is one summary per channel; for example,
        // every ALARM send reuses "alarm".hashCode().
        notificationManager.notify(channelInfo.getChannelId().hashCode(), notification)
    }
}
