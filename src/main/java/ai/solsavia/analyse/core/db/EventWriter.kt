/*
 * A single process-wide writer passes tracked events to a message worker and sets up periodic
 * flushing on its EventSender. get() builds the instance lazily under a lock. Construction reads
 * the flush settings and schedules the flush, so both happen only once, on first use. saveEvent
 * drops events when init has flagged the app as disabled. Otherwise it posts each event as message
 * 0 to the worker's handler.
 */
package ai.solsavia.analyse.core.db

import ai.solsavia.analyse.EmError
import ai.solsavia.analyse.core.InitManager
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.SPUtils

import android.os.Message

import app.analytics.EventDatabaseAdapter
import app.analytics.EventSender
import app.analytics.SaveMessageWorker
import app.analytics.TrackEvent

internal class EventWriter {

    var eventSender: EventSender = EventSender()
    var saveWorker: SaveMessageWorker = SaveMessageWorker()
    /**
     * Callers such as CampaignManager also lock on this adapter before calling into it.
     */
    val database: EventDatabaseAdapter = EventDatabaseAdapter()
    var flushBulkSize: Int = 0
    var flushBulkInterval: Int = 0

    init {
        // Stored values that are missing or not positive fall back to the defaults
        flushBulkSize = SPUtils.getInt("flush_bulk_size", 0)
        if (flushBulkSize <= 0) {
            flushBulkSize = 5
        }
        flushBulkInterval = SPUtils.getInt("flush_bulk_interval", 0)
        if (flushBulkInterval <= 0) {
            flushBulkInterval = 5000
        }
        eventSender.scheduleFlush(flushBulkInterval.toLong())
    }

    fun saveEvent(event: TrackEvent) {
        val initError : EmError? = InitManager.getInstance().error
        if(initError != null && initError.isAppDisabled){
            sLogW(TAG + "save event `${event.eventId}` return, " + initError.msg)
            return
        }
        val handler = saveWorker.handler
        // If the worker has no handler yet, the event is dropped without a log entry.
        if (handler != null) {
            val msg = Message.obtain()
            msg.what = 0
            msg.obj = event
            handler.sendMessage(msg)
        }
    }

    companion object EventWriterProvider {
        val TAG: String = EventWriter::class.java.simpleName + ": "

        val instance: Lazy<EventWriter> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::EventWriter)

        @JvmStatic
        fun get(): EventWriter {
            return instance.value
        }
    }
}
