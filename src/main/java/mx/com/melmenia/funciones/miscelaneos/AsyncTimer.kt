/*
 * Waits a set time off the main thread and then tells a listener. doInBackground polls
 * elapsedRealtime until timeout milliseconds pass or the task is cancelled. onPostExecute then
 * calls onEnd on the main thread.
 */
package mx.com.melmenia.funciones.miscelaneos

import android.os.AsyncTask
import android.os.SystemClock
import mx.com.melmenia.funciones.interfaces.OnTimerFinishListener

class AsyncTimer(private val timeout: Long, private val listener: OnTimerFinishListener?) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {
        val startTime = SystemClock.elapsedRealtime()
        var elapsedTime: Long = 0
        // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so onEnd is
        // skipped.
        while (!isCancelled && elapsedTime < timeout) {
            elapsedTime = SystemClock.elapsedRealtime() - startTime
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        listener?.onEnd()
    }
}
