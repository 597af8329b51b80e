/*
 * Uploads stored analytics events in batches on a dedicated HandlerThread. flushNow and
 * scheduleFlush post messages to WorkerHandler. Code 0 requests a flush, and code 2 is a periodic
 * timer that re-arms itself after each run. Code 1 stays queued while a flush runs, so callers can
 * see that one is under way. A flush sends batch after batch from EventWriter through
 * EventTracker until the table is empty or a send fails.
 */
package app.analytics

import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.analyse.core.db.EventWriter
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import org.json.JSONArray
import org.json.JSONException

internal class EventSender {
    private val tag = ClassLabelBuilder.buildClassLabel(EventSender::class.java, StringBuilder(), ": ")
    private val threadName = "sendMessageWorker"
    /**
     * Guards the check-then-post sequences on the handler queue, so two callers cannot both see no
     * pending message and post duplicates.
     */
    private val lock = Object()
    private var workerThread: HandlerThread? = null
    private var handler: Handler? = null
    private val flushRunningWhat = 1
    private val delayedFlushWhat = 2

    init {
        startWorkerThread()
    }

    private fun startWorkerThread() {
        logD("${tag}Starting send worker thread.")
        // Creates a thread only when none exists or the previous one has ended. getLooper on a
        // started HandlerThread waits until its looper is ready.
        if (workerThread == null || !workerThread!!.isAlive) {
            workerThread = HandlerThread(threadName)
            workerThread?.start()
            val workerLooper = workerThread?.looper
            handler = WorkerHandler(workerLooper!!)
        }
    }

    fun flushNow() {
        if (!isAppKeyValid()) return
        if (handler != null) {
            synchronized(lock) {
                // Posts a code-0 request unless a code-1 marker is queued, that is, unless a flush
                // is currently running.
                if (!handler!!.hasMessages(flushRunningWhat)) {
                    val message = Message.obtain()
                    message.what = 0
                    handler!!.sendMessage(message)
                }
            }
        }
    }

    fun scheduleFlush(intervalMillis: Long) {
        try {
            if (!isAppKeyValid()) return
            if (handler != null) {
                synchronized(lock) {
                    // Arms the timer only when nothing is pending (no earlier timer, no queued
                    // request, no flush in progress), so at most one delayed message exists.
                    if (!handler!!.hasMessages(delayedFlushWhat)
                        && !handler!!.hasMessages(0)
                        && !handler!!.hasMessages(flushRunningWhat)
                    ) {
                        val message = Message.obtain()
                        message.what = delayedFlushWhat
                        handler?.sendMessageDelayed(message, intervalMillis)
                    }
                }
            }
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    private fun isAppKeyValid(): Boolean {
        val appKey = SDKConfiguration.getSdkKey()
        if (appKey.isNullOrEmpty()) {
            logD("DataHandler report events blocked: AppKey is empty")
            return false
        }
        return true
    }

    companion object {
        private fun flushEvents(sender: EventSender) {
            val tag = sender.tag
            logD("$tag start send event data")
            do {
                // 批量上传
                val writer = EventWriter.get()
                val events = synchronized(writer.database) {
                    writer.database.getOldestEvents(100)
                }
                if (events == null) {
                    return
                }
                // Each batch is a pair: events[0] is the id later passed to deleteEventsUpTo, and
                // events[1] is its JSON array text.
                val id = events[0]
                val eventsStr = events[1]
                var eventsJsonArr: JSONArray? = null
                var needRemove = false
                // 发送失败时：JSON 解析错误则删除数据，其它错误保留数据
                var errorMessage: String? = null
                try {
                    eventsJsonArr = JSONArray(eventsStr)
                    // send event data to server
                    needRemove = EventTracker.SingletonHolder.INSTANCE.reportEvents(eventsJsonArr)
                } catch (tr: Throwable) {
                    // Malformed JSON can never be sent, so that batch is dropped. Any other error
                    // keeps the batch for a later attempt and stops this flush.
                    needRemove = when (tr) {
                        is JSONException -> {
                            errorMessage = "Cannot post message due to JSONException, the data will be deleted"
                            true
                        }
                        else -> {
                            errorMessage = StringBuilders.newBuilder("Cannot post message to Server due to ").append(tr.message).toString()
                            false
                        }
                    }
                }
                if (!errorMessage.isNullOrEmpty()) {
                    logW("$tag $errorMessage")
                }
                if (needRemove) {
                    val remover = EventWriter.get()
                    val left = synchronized(remover.database) {
                        remover.database.deleteEventsUpTo(id)
                    }
                    logD("$tag Events flushed. [left = $left]")
                    // Keeps sending while rows remain: left = 250 loops for another batch, and
                    // left = 0 stops.
                    if (left <= 0) {
                        break
                    } else {
                        continue
                    }
                } else {
                    // 发送失败的就不再继续
                    break
                }
            } while (true)
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class WorkerHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                processQueue()
            } else if (msg.what == delayedFlushWhat) {
                synchronized(lock) { removeMessages(delayedFlushWhat) }
                processQueue()
                // Re-arms with the writer's flushBulkInterval. This succeeds because processQueue
                // has already cleared the code-1 marker and pending code-2 messages were removed
                // above.
                synchronized(lock) { scheduleFlush(EventWriter.get().flushBulkInterval.toLong()) }
            }
        }

        private fun processQueue() {
            synchronized(lock) {
                // Code 1 is posted to this same busy thread, so it stays queued for the whole
                // flush, which is what flushNow and scheduleFlush check. Queued code-0 requests
                // are dropped because this run covers them.
                val m = Message.obtain()
                m.what = flushRunningWhat
                handler?.sendMessage(m)
                removeMessages(0)
            }
            try {
                flushEvents(this@EventSender)
            } catch (tr: Throwable) {
                val msg = "Sending data to server failed due to unexpected exception: "
                logW("${tag}$msg${tr.message}")
                tr.printStackTrace()
            }
            // Runs even when the flush threw, so new requests are accepted again.
            synchronized(lock) { removeMessages(flushRunningWhat) }
        }
    }
}
