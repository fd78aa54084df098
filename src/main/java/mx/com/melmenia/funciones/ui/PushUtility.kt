/*
 * Posts and cancels system notifications for the given context. Both public show methods go
 * through the private notificar, which fills a builder from crearBuilderPredeterminado and posts
 * it with the public notificar(builder). Ongoing notifications use the silent channel, and their
 * ids are kept in ongoings so clearOngoing can cancel just those, while clear cancels every
 * notification of the app.
 */
package mx.com.melmenia.funciones.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.app.NotificationCompat
import mx.com.melmenia.funciones.R

class PushUtility(val context: Context) {

    /**
     * Ids of ongoing notifications posted through this instance, in posting order; emptied only by
     * clearOngoing.
     */
    private val ongoings = arrayListOf<Int>()

    fun mostrarPush(titulo: String?, mensaje: String?, color: Int = Color.BLACK) {
        notificar(titulo, mensaje, color, ongoing = false, indeterminate = false)
    }

    fun mostrarOngoingPush(titulo: String, indeterminate: Boolean): Int {
        return notificar(titulo, null, Color.BLACK, ongoing = true, indeterminate = indeterminate)
    }

    @Suppress("DEPRECATION")
    fun crearBuilderPredeterminado(customChannel: Boolean = true, silencioso: Boolean = true): NotificationCompat.Builder {
        val builder =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelID = if (customChannel) {
                val channelId = if (silencioso) "wiicab_service_silencioso" else "wiicab_service"
                val channelName = if (silencioso) "My Background Service Silencioso" else "My Background Service"

                val chan = NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

                if (silencioso) {
                    chan.setSound(null, null)
                }

                val nm = (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                nm?.createNotificationChannel(chan)
                channelId
            } else {
                NotificationChannel.DEFAULT_CHANNEL_ID
            }

            NotificationCompat.Builder(context, channelID)
        } else {
            NotificationCompat.Builder(context)
        }
        return builder.setAutoCancel(true)
    }

    private fun notificar(
        titulo: String?,
        mensaje: String?,
        @ColorInt color: Int,
        ongoing: Boolean,
        indeterminate: Boolean,
    ): Int {
        crearBuilderPredeterminado(silencioso = ongoing).apply {
            // Progress, max priority and the ongoing flag are one chained call, so all three apply
            // only to ongoing notifications; progress is a fixed 50 of 100 unless indeterminate.
            if (ongoing)
                setProgress(100, 50, indeterminate)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)

            titulo?.let { setContentTitle(it) }
            mensaje?.let { setContentText(it) }
            setColor(color)
            // Android rejects a notification without a small icon.
            setSmallIcon(R.drawable.ic_notification)
        }.let {
            val id = notificar(it)
            // Only ongoing ids are tracked, so clearOngoing leaves ordinary notifications alone.
            if (ongoing) ongoings.add(id)
            return id
        }
    }

    fun notificar(builder: NotificationCompat.Builder): Int {
        // Epoch milliseconds truncated to Int and divided by 1000; posts close in time can get the
        // same id, and notify with an existing id replaces that notification.
        val id = System.currentTimeMillis().toInt() / 1000
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        // Returning -1 signals that no NotificationManager was available and nothing was posted.
        if (nm is NotificationManager) {
            nm.notify(id, builder.build())
        } else return -1

        return id
    }

    fun clear() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        if (notificationManager is NotificationManager) {
            notificationManager.cancelAll()
        }
    }

    fun clearOngoing() {
        val max = ongoings.size
        if (max > 0) {
            var i = 0
            do {
                ongoings[i++].let { cancel(it) }
            } while (i < max)
        }
        ongoings.clear()
    }

    fun cancel(id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        if (nm is NotificationManager) {
            nm.cancel(id)
        }
    }
}
