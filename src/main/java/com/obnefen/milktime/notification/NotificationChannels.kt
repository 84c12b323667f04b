/*
 * Registers notification channels with the system and hands out builders bound to them.
 * createChannel chooses settings by channel: ALARM gets high importance, a bundled custom sound
 * and a vibration pattern, and every other entry gets default importance with system defaults.
 * createAllChannels registers every enum entry. createNotificationBuilder registers its channel on
 * Android O and later, then returns a NotificationCompat builder on that same channel ID with an
 * accent color applied.
 */
package com.obnefen.milktime.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.ColorRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obnefen.milktime.R

/**
 * 通知チャンネルを作成する
 */
fun createChannel(context: Context, notificationChannelInfo: NotificationChannelInfo) {
    val notificationManager =
        context.getSystemService(NotificationManager::class.java)

    // Sound, vibration and importance are taken from this object only when the system first
    // creates the channel with this ID, so later calls with changed settings do not alter an
    // existing channel.
    if (notificationChannelInfo == NotificationChannelInfo.ALARM) {
        val notificationChannel = NotificationChannel(
            // チャンネルのIDを指定
            notificationChannelInfo.getChannelId(),
            // チャンネルの名前を指定 これはユーザに表示されるチャンネル一覧に表示されます
            notificationChannelInfo.getChannelName(context),
            // NotificationManager.IMPORTANCE_HIGH でヘッドアップ通知
            NotificationManager.IMPORTANCE_HIGH
        )
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        notificationChannel.setSound(
            Uri.parse("android.resource://${context.packageName}/${R.raw.notification_sound}"),
            audioAttributes
        )

        // Pattern values are milliseconds, alternating pause and vibrate, totalling 3400 ms (three
        // 1000 ms pulses separated by 100 ms gaps).
        notificationChannel.enableVibration(true)
        // バイブレーションパターン - スリープ、オン、スリープ、オン、スリープ、オン、一時停止
        notificationChannel.vibrationPattern = longArrayOf(100, 1000, 100, 1000, 100, 1000, 100)

        notificationManager.createNotificationChannel(notificationChannel)
    } else {
        val notificationChannel = NotificationChannel(
            // チャンネルのIDを指定
            notificationChannelInfo.getChannelId(),
            // チャンネルの名前を指定 これはユーザに表示されるチャンネル一覧に表示されます
            notificationChannelInfo.getChannelName(context),
            // NotificationManager.IMPORTANCE_DEFAULT で音とステータスバーにアイコンは表示
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(notificationChannel)

    }
}

/**
 * 全ての通知チャンネルを作成する
 */
fun createAllChannels(context: Context) {
    // Because it walks values(), any entry added to the enum is registered here too, taking the
    // default-importance branch unless it is ALARM.
    for (item in NotificationChannelInfo.values()) {
        createChannel(context, item)
    }
}

fun Context.createNotificationBuilder(
    channelInfo: NotificationChannelInfo,
    @ColorRes colorResId: Int
): NotificationCompat.Builder {
    // NotificationChannel exists only from API 26, so the channel is registered only there; older
    // versions ignore the channel ID given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createChannel(this, channelInfo)
    }
    // The same channel ID is used so posted notifications land in the channel just registered.
    val notificationBuilder = NotificationCompat.Builder(this, channelInfo.getChannelId())
    notificationBuilder.setColor(ContextCompat.getColor(this, colorResId))
    return notificationBuilder
}
