/*
 * Pairs each notification channel's fixed ID string with a string resource for its user-visible
 * name, which is resolved through a Context only when the name is requested.
 */
package com.obnefen.milktime.notification

import android.content.Context
import androidx.annotation.StringRes
import com.obnefen.milktime.R

enum class NotificationChannelInfo(
    private val channelId: String,
    @StringRes private val channelNameResId: Int
) {
    Notification("notification", R.string.notification_channel_name_notification),
    ALARM("alarm", R.string.notification_channel_name_alarm);

    companion object

    fun getChannelName(context: Context): String {
        return context.getString(channelNameResId)
    }

    fun getChannelId(): String {
        return channelId
    }
}
