/*
 * A content provider that stores no data and exists for its onCreate, which Android runs at
 * application startup before Application.onCreate. That onCreate starts lifecycle tracking, device
 * id preparation, analytics pre-initialisation and push setup, while every query, insert, update,
 * delete and getType call returns null or zero.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.ExecutorUtils;
import ai.solsavia.push.PushProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class EmProvider extends ContentProvider {
    public static final String TAG = "EmProvider";

    @Override
    public boolean onCreate() {
        DevLogKt.logI("EmProvider.onCreate()");
        Context context = getContext();
        if (context != null) {
            // A failure to register lifecycle callbacks is swallowed so the remaining setup still
            // runs.
            try {
                LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
            } catch (Throwable throwable) {
            }
            // Device ids are prepared on a background executor, so preInit and push init below may
            // start before the ids exist.
            ExecutorUtils.execute(() -> DeviceIdsManager.prepareIds(context, () -> null));
            AnalyseManager.getInstance().preInit(context);
            PushProvider.getInstance().init();
        } else {
            DevLogKt.logE(TAG + ", Could not add uri match because context is null");
            // Returning false tells Android the provider failed to start, and no SDK setup has
            // run.
            return false;
        }

        return true;
    }

    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder
    ) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            @NonNull Uri uri, @Nullable ContentValues values,
            @Nullable String selection, @Nullable String[] selectionArgs
    ) {
        return 0;
    }
}
