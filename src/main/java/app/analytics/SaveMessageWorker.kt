/*
 * Persists analytics events on a dedicated background looper and decides when to send them. The
 * constructor starts a HandlerThread whose WorkerHandler takes messages with what 0 carrying an
 * Event. It serializes the event, inserts it through the shared event DAO, then either flushes at
 * once or schedules a delayed flush on the manager's sender.
 */
package app.analytics

import ai.solsavia.analyse.core.db.EventWriter
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logI
import ai.solsavia.common.log.logW
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils

internal class SaveMessageWorker {
    // Log prefix: the class name followed by ": "
    val logTag = "${SaveMessageWorker::class.java.simpleName}: "
    var workerThread: HandlerThread? = null
    var handler: Handler? = null
    val workerName = "saveMessageWorker"

    init {
        startWorker()
    }

    fun startWorker() {
        logD(logTag + "Starting save worker thread.")
        val workerThread = workerThread
        // A live thread is reused, so repeated calls create no second looper; a dead or absent
        // thread is replaced.
        if (workerThread != null && workerThread.isAlive) return
        val thread = HandlerThread(workerName)
        this.workerThread = thread
        thread.start()
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so
        // handler is set before this method returns.
        val looper = thread.looper
        handler = WorkerHandler(looper)
    }

    inner class WorkerHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    val data = msg.obj
                    // Messages whose obj is not an Event are dropped, and a null JSON skips both
                    // saving and flushing.
                    if (data !is TrackEvent) return
                    val json = data.toJson()
                    if (json != null) {
                        val manager = EventWriter.get()
                        // Inserts lock on the DAO object so code synchronizing on it cannot
                        // interleave; the returned count drives the flush choice below, and a
                        // negative value is logged as a failure.
                        val count = synchronized(manager.database) {
                            manager.database.insertEvent(json)
                        }
                        if (count < 0) {
                            logW(logTag + "Saving data to database failed.")
                        } else {
                            logD(logTag + "Data enqueued:" + json.toString(4))
                            logD(logTag + "Data count: " + count)
                        }
                        // Flush at once for listed events or a full batch; otherwise schedule a delayed flush
                        val flushManager = EventWriter.get()
                        val eventName = data.eventId
                        if (!TextUtils.isEmpty(eventName) && ReservedPropertyNames.immediateFlushEventNames.contains(eventName)) {
                            logI(EventWriter.TAG + "checkSendStrategy flush event `" + eventName + "`")
                        } else if (count < flushManager.flushBulkSize) {
                            flushManager.eventSender.scheduleFlush(flushManager.flushBulkInterval.toLong())
                            return
                        }
                        flushManager.eventSender.flushNow()
                    }
                }
            }
        }
    }
}
