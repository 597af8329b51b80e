/*
 * Stores analytics events and campaign records in a local SQLite database through a private
 * SQLiteOpenHelper. Each event is saved as its JSON text followed by a separator and that text's
 * hash code. insertEvent trims the oldest batch once the events table reaches its limit.
 * getOldestEvents returns the last row id read together with a JSON array of rows whose hash still
 * matches, and deleteEventsUpTo then removes rows up to that id. Campaigns are keyed by id,
 * written or updated with an expiry in seconds, purged when expired and queried while still
 * active.
 */
package app.analytics

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logE
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EventDatabaseAdapter {
    companion object {
        private val logTag = ClassLabelBuilder.buildClassLabel(EventDatabaseAdapter::class.java, StringBuilder(), ": ")
        /**
         * Returned by insertEvent and deleteEventsUpTo when a database call throws, so it never
         * collides with the non-negative row counts they return on success.
         */
        private const val ERROR_RESULT = -1
        /**
         * Returned by insertEvent only when the table is full and old rows cannot be read or
         * removed; in that case the new event is not written.
         */
        private const val LIMIT_REACHED_RESULT = -2

        /**
         * Joins an event's JSON text to its String hash code in the stored column; getOldestEvents
         * splits on the first occurrence and drops rows whose stored hash no longer matches.
         */
        private const val HASH_SEPARATOR = "#hash#"

        /**
         * 属性列值
         */
        private const val COUNT = "count"
    }

    enum class Table(val tableName: String) {
        EVENTS("events"),
        CAMPAIGNS("campaigns")
    }

    /**
     * databaseFile dereferences ContextUtils.application with !!, so building the adapter throws
     * if the application has not been set yet.
     */
    private inner class DatabaseHelper(dbName: String) :
        SQLiteOpenHelper(ContextUtils.getApplication(), dbName, null, SCHEMA_VERSION) {
        val databaseFile = ContextUtils.getApplication()!!.getDatabasePath(dbName)
        /**
         * Row threshold for the events table; insertEvent starts trimming once countRows reaches
         * it.
         */
        val maxRecords = 100_000 // 最大容量

        /**
         * Returns the row count, or 0 when the query yields no row or throws, so a failed count
         * reads as an empty table to callers.
         */
        fun countRows(table: Table): Int {
            var cursor: Cursor? = null
            try {
                cursor = readableDatabase.rawQuery(
                    "SELECT count(*) AS $COUNT FROM ${table.tableName}", null
                )
                return if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(COUNT)) else 0
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                try {
                    cursor?.close()
                } catch (_: Throwable) {
                }
            }
            return 0
        }

        /**
         * 数据库创建时调用
         */
        override fun onCreate(db: SQLiteDatabase) {
            logD("${logTag}Creating a new SDK events database")
            db.execSQL(createEventsTableSql)
            // The index must follow the events table it is built on; getOldestEvents orders by
            // this column.
            db.execSQL(createTimeIndexSql)
            db.execSQL(createCampaignsTableSql)
        }

        /**
         * 数据库版本升级 高 -> 低
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Drops all stored events and campaigns and rebuilds the current schema, so a
            // downgrade loses data rather than failing.
            db.execSQL("DROP TABLE IF EXISTS ${Table.EVENTS.tableName}")
            db.execSQL("DROP TABLE IF EXISTS ${Table.CAMPAIGNS.tableName}")
            onCreate(db)
        }

        /**
         *  数据库版本升级 低 -> 高
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            logD("${logTag}Database upgrading oldVersion: $oldVersion, newVersion: $newVersion")
            // newVersion here is the helper's SCHEMA_VERSION, so this runs on every upgrade; it
            // only adds the campaigns table, IF NOT EXISTS makes it harmless when present, and the
            // events table is left as is.
            if (newVersion >= SCHEMA_VERSION) {
                db.execSQL(createCampaignsTableSql)
            }
        }
    }

    // 事件表字段
    private val dataColumn = "clickdata"
    /**
     * Holds System.currentTimeMillis() at insert time and gives the oldest-first order used for
     * trimming.
     */
    private val timeColumn = "creattime"
    /**
     * insertEvent always writes an empty string here.
     */
    private val tokenColumn = "token"

    private val createEventsTableSql: String =
        "CREATE TABLE IF NOT EXISTS ${Table.EVENTS.tableName} " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$dataColumn TEXT NOT NULL, " +
                "$timeColumn INTEGER NOT NULL, " +
                "$tokenColumn TEXT NOT NULL DEFAULT '')"

    //创建事件表索引 以便搜索时加快速度
    private val createTimeIndexSql =
        "CREATE INDEX IF NOT EXISTS time_idx ON ${Table.EVENTS.tableName} ($timeColumn);"

    // 活动表字段
    private val campaignIdColumn = "campaign_id"
    /**
     * Compared against seconds since the epoch by deleteExpiredCampaigns and getActiveCampaignIds;
     * insertCampaign stores the caller's value unchanged.
     */
    private val campaignExpireColumn = "campaign_expire"
    /**
     * Set to the insert time in seconds.
     */
    private val createTimeColumn = "create_time"

    private val createCampaignsTableSql: String =
        "CREATE TABLE IF NOT EXISTS ${Table.CAMPAIGNS.tableName} " +
                "($campaignIdColumn BIGINT PRIMARY KEY, " +
                "$campaignExpireColumn BIGINT, " +
                "$createTimeColumn BIGINT, " +
                "temp_1 TEXT, " +
                "temp_2 TEXT)"

    // 更改版本时只需修改此处 数据库会自动升级
    private val SCHEMA_VERSION = 2 // 数据库版本

    /**
     * Must stay after SCHEMA_VERSION's declaration: the helper's constructor reads it, and an
     * outer property not yet initialized would still read 0, which SQLiteOpenHelper rejects.
     */
    private val dbHelper = DatabaseHelper("emaevent.db")

    /**
     * 插入事件
     */
    fun insertEvent(event: JSONObject): Int {
        val table = Table.EVENTS
        // 如果数据库文件存在 根据规则先清理数据
        if (dbHelper.databaseFile.exists() && dbHelper.countRows(table) >= dbHelper.maxRecords) {
            logD("$logTag The data has reached the limit, oldest data will be deleted")
            // Reads up to 100 oldest rows; if none can be returned, the event is refused with
            // LIMIT_REACHED_RESULT.
            val oldest = getOldestEvents(100) ?: return LIMIT_REACHED_RESULT
            // oldest[0] is the _id of the last row read, so every row up to that id goes,
            // including rows skipped for a bad hash; at 100,000 rows this typically removes about
            // 100.
            val deleteResult = deleteEventsUpTo(oldest[0])
            logD("$logTag The data has reached the limit, deleted count: $deleteResult")
            // deleteResult is the count of rows left, not removed, so 0 or ERROR_RESULT stops the
            // insert.
            if (deleteResult <= 0) {
                return LIMIT_REACHED_RESULT
            }
        }

        try {
            val db = dbHelper.writableDatabase
            val cv = ContentValues()
            // For event text T the column holds T#hash#<T.hashCode()>, the exact form
            // getOldestEvents splits and re-hashes.
            cv.put(dataColumn, event.toString() + HASH_SEPARATOR + event.toString().hashCode())
            cv.put(timeColumn, System.currentTimeMillis())
            cv.put(tokenColumn, "")
            // Returns the row count after the insert rather than the new row id; ERROR_RESULT (-1)
            // comes back when the insert fails or throws.
            if (db.insert(table.name, null, cv) == -1L) return ERROR_RESULT
            return dbHelper.countRows(table)
        } catch (ex: SQLiteException) {
            logE("$logTag could not add data to table $table. Re-initializing database.", ex)
        } catch (ex: Throwable) {
            logE("$logTag could not add data to table $table. Re-initializing database.", ex)
        }
        return ERROR_RESULT
    }

    /**
     * 获取要删除的事件
     */
    fun getOldestEvents(limit: Int): Array<String>? {
        var ret: Array<String>? = null
        var last: String? = null
        var events: String? = null
        val validEvents = JSONArray()
        var c: Cursor? = null
        try {
            // Ordering by insert time puts the oldest rows first; the limit is bound as a string
            // parameter.
            c = dbHelper.readableDatabase.rawQuery(
                "SELECT * FROM ${Table.EVENTS.name} ORDER BY $timeColumn ASC LIMIT ?",
                arrayOf(limit.toString())
            ) ?: return null
            while (c.moveToNext()) {
                // last is updated for every row before any check, so it ends as the _id of the
                // final row read even if that row is dropped.
                last = c.getString(c.getColumnIndexOrThrow("_id"))
                val eventString = c.getString(c.getColumnIndexOrThrow(dataColumn))
                if (eventString.isNullOrEmpty()) continue
                val hashIndex = eventString.indexOf(HASH_SEPARATOR)
                // 对比数据是否被篡改过
                if (hashIndex > -1) {
                    // Example: for "{...}#hash#123" hashIndex points at the first '#', hashStr is
                    // "#hash#123", dbHashStr becomes "123" and dbEventStr is "{...}".
                    val hashStr = eventString.substring(hashIndex)
                    val dbHashStr = hashStr.replace(HASH_SEPARATOR, "")
                    val dbEventStr = eventString.substring(0, hashIndex)
                    val dbEventStrHashCode = dbEventStr.hashCode()

                    // Rows with no separator, a mismatched hash or text that does not parse as
                    // JSON are left out of the array.
                    if (dbHashStr == dbEventStrHashCode.toString()) {
                        try {
                            validEvents.put(JSONObject(dbEventStr))
                        } catch (e: JSONException) {
                            continue
                        }
                    }
                }
            }
            // events stays null when no row passed the checks, which makes the method return null
            // even though rows were read.
            if (validEvents.length() > 0) {
                events = validEvents.toString()
            }
        } catch (ex: Throwable) {
            logE("$logTag Could not pull records out of database ${Table.EVENTS.name}", ex)
            last = null
            events = null
        } finally {
            try {
                c?.close()
            } catch (_: Throwable) {
            }
        }
        // The result is [last _id, JSON array text], or null for an empty table, no valid row or
        // any error.
        if (last != null && events != null) {
            ret = arrayOf(last, events)
        }
        return ret
    }

    /**
     * 插入活动信息
     */
    fun insertCampaign(campaignId: Long, expirationTimestamp: Long): Bundle? {
        var ret: Bundle? = null
        try {
            // 插入前先删除过期活动
            val currentTimeSeconds = System.currentTimeMillis() / 1000
            deleteExpiredCampaigns(currentTimeSeconds)
            val db = dbHelper.writableDatabase
            // 插入一条数据
            val cv = ContentValues()
            cv.put(campaignIdColumn, campaignId)
            cv.put(campaignExpireColumn, expirationTimestamp)
            cv.put(createTimeColumn, currentTimeSeconds)
            // CONFLICT_IGNORE makes the insert return -1 when the campaign id already exists,
            // which sends the row to the update below instead.
            val rowId = db.insertWithOnConflict(
                Table.CAMPAIGNS.name,
                null,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // 冲突情况下将已有的数据更新
            var affected = 0
            if (rowId == -1L) {
                affected = db.update(
                    Table.CAMPAIGNS.name, cv,
                    "$campaignIdColumn = ?",
                    arrayOf(campaignId.toString())
                )
            }
            logW("DatabaseAdapter insert campaign success: $campaignId, row id: $rowId, affectedNum: $affected")
            // The Bundle holds the inserted row id (-1 when an existing row was updated) and the
            // number of rows updated (0 on a fresh insert); null is returned on any error.
            ret = Bundle(2).apply {
                putLong("id", rowId)
                putInt("affected", affected)
            }
        } catch (e: Throwable) {
            logW("DatabaseAdapter Error inserting campaign", e)
        }
        return ret
    }

    /**
     * 删除过期活动
     */
    fun deleteExpiredCampaigns(expiredTimeSecond: Long): Int {
        var ret = 0
        try {
            val db = dbHelper.writableDatabase
            // Strictly less than: a campaign whose expiry equals the given second is kept, and
            // getActiveCampaignIds treats it as active.
            val deleteCampaignCount = db.delete(
                Table.CAMPAIGNS.name,
                "$campaignExpireColumn < ?",
                arrayOf(expiredTimeSecond.toString())
            )
            logW("DatabaseAdapter deleting expired campaigns count: $deleteCampaignCount")
            ret = deleteCampaignCount
        } catch (e: Throwable) {
            logW("DatabaseAdapter Error deleting expired campaigns", e)
        }
        return ret
    }

    /**
     * 删除事件
     */
    fun deleteEventsUpTo(last: String): Int {
        val table = Table.EVENTS
        try {
            // Deletes by _id rather than time, then returns the rows remaining; ERROR_RESULT is
            // returned if either step throws.
            dbHelper.writableDatabase.delete(table.name, "_id <= ?", arrayOf(last))
            //See if there are any entries left in this table
            return dbHelper.countRows(table)
        } catch (ex: SQLiteException) {
            logE("$logTag could not clean data from ${Table.EVENTS}", ex)
        } catch (ex: Throwable) {
            logE("$logTag could not clean data from ${Table.EVENTS}", ex)
        }
        return ERROR_RESULT
    }

    /**
     * 获取活跃活动Id列表
     */
    fun getActiveCampaignIds(expiredTimeSecond: Long): List<Long>? {
        var campaignIds: ArrayList<Long>? = null
        var cursor: Cursor? = null
        try {
            // Returns ids whose expiry is at or after the given second, an empty list when none
            // match, or null when the query throws.
            cursor = dbHelper.readableDatabase.query(
                Table.CAMPAIGNS.name,
                null,
                "$campaignExpireColumn >= ?",
                arrayOf(expiredTimeSecond.toString()),
                null,
                null,
                null
            )
            if (cursor != null) {
                campaignIds = ArrayList<Long>().apply {
                    while (cursor.moveToNext()) {
                        add(cursor.getLong(cursor.getColumnIndexOrThrow(campaignIdColumn)))
                    }
                }
            }
        } catch (e: Throwable) {
            logW("DatabaseAdapter Error checking campaign existence", e)
        } finally {
            try {
                cursor?.close()
            } catch (e: Throwable) {
            }
        }
        return campaignIds
    }
}
