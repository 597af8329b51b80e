/*
 * Wraps a JSONObject so that writes using invalid property names are dropped instead of stored.
 * Every put, accumulate, putOpt and remove first runs checkPropertyName. A rejected name is logged
 * as a warning, and the call returns without touching the delegate. Reads, iteration and
 * serialization go straight to the delegate, so this object's own inherited map stays empty and
 * all data lives in the delegate. Because the delegate is held by reference, accepted writes are
 * visible to whoever passed it in.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
class ValidatedJsonObject extends JSONObject {
	/**
	 * Prefix for every warning that checkPropertyName logs.
	 */
	public final static String TAG = "a0";
	/**
	 * The wrapped object holds all of the data, and it is the caller's own instance, not a copy.
	 */
	public final JSONObject delegate;

	public ValidatedJsonObject(@NonNull JSONObject delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns false for null or empty names and for names that begin with '#', and logs a warning
	 * in each case. For example, "level" passes, while "#duration" and "" fail. Every other name
	 * is accepted.
	 */
	public final boolean checkPropertyName(@Nullable String key) {
		String err = null;
		if (TextUtils.isEmpty(key)) {
			err = TAG + " Check property failed, empty property name";
		}
		else if (key.startsWith("#")) {
			err = TAG + " Check property failed: property name starts with '#' is not allowed: " + key;
		}

		if (err != null) {
			DevLogKt.logW(err);
			return false;
		}
		return true;
	}

	//region return this
	@Override
	public @NonNull
	JSONObject accumulate(@NonNull String name, @Nullable Object value) throws JSONException {
		// When a name is rejected, nothing is stored and no exception is thrown, and the wrapper
		// is still returned so chained calls keep working.
		if (checkPropertyName(name)) {
			delegate.accumulate(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject put(@NonNull String name, double value) throws JSONException {
		if (checkPropertyName(name)) {
			delegate.put(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject put(@NonNull String name, int value) throws JSONException {
		if (checkPropertyName(name)) {
			delegate.put(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject put(@NonNull String name, long value) throws JSONException {
		if (checkPropertyName(name)) {
			delegate.put(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject put(@NonNull String name, @Nullable Object value) throws JSONException {
		if (checkPropertyName(name)) {
			delegate.put(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject put(@NonNull String name, boolean value) throws JSONException {
		if (checkPropertyName(name)) {
			delegate.put(name, value);
		}
		return this;
	}

	@Override
	public @NonNull
	JSONObject putOpt(@Nullable String key, @Nullable Object value) throws JSONException {
		// Validation runs before the delegate's own putOpt handling, so a null or empty key is
		// rejected and logged here.
		if (checkPropertyName(key)) {
			delegate.putOpt(key, value);
		}
		return this;
	}
	//endregion

	@Override
	public @Nullable
	Object remove(@Nullable String name) {
		// A rejected name returns null, which is the same result as removing an absent key, so the
		// two cases cannot be told apart. Keys that start with '#' can never be removed through
		// this wrapper.
		if (checkPropertyName(name)) {
			return delegate.remove(name);
		}
		return null;
	}

	//region delegate
	@Override
	public @NonNull
	Object get(@NonNull String name) throws JSONException {
		// Reads are not validated, so '#'-prefixed keys that were put into the delegate directly
		// stay readable.
		return delegate.get(name);
	}

	@Override
	public boolean getBoolean(@NonNull String name) throws JSONException {
		return delegate.getBoolean(name);
	}

	@Override
	public double getDouble(@NonNull String name) throws JSONException {
		return delegate.getDouble(name);
	}

	@Override
	public int getInt(@NonNull String name) throws JSONException {
		return delegate.getInt(name);
	}

	@Override
	public @NonNull
	JSONArray getJSONArray(@NonNull String name) throws JSONException {
		return delegate.getJSONArray(name);
	}

	@Override
	public @NonNull
	JSONObject getJSONObject(@NonNull String name) throws JSONException {
		return delegate.getJSONObject(name);
	}

	@Override
	public long getLong(@NonNull String name) throws JSONException {
		return delegate.getLong(name);
	}

	@Override
	public @NonNull
	String getString(@NonNull String name) throws JSONException {
		return delegate.getString(name);
	}

	@Override
	public boolean has(@Nullable String name) {
		return delegate.has(name);
	}

	@Override
	public boolean isNull(@Nullable String name) {
		return delegate.isNull(name);
	}

	@Override
	public @NonNull
	Iterator<String> keys() {
		// Iterates the delegate's keys, because this object's own map is always empty.
		return delegate.keys();
	}

	@Override
	public int length() {
		return delegate.length();
	}

	@Override
	public @Nullable
	JSONArray names() {
		return delegate.names();
	}

	@Override
	public @Nullable
	Object opt(@Nullable String name) {
		return delegate.opt(name);
	}

	@Override
	public boolean optBoolean(@Nullable String name) {
		return delegate.optBoolean(name);
	}

	@Override
	public boolean optBoolean(@Nullable String name, boolean fallback) {
		return delegate.optBoolean(name, fallback);
	}

	@Override
	public double optDouble(@Nullable String name) {
		return delegate.optDouble(name);
	}

	@Override
	public double optDouble(@Nullable String name, double fallback) {
		return delegate.optDouble(name, fallback);
	}

	@Override
	public int optInt(@Nullable String name) {
		return delegate.optInt(name);
	}

	@Override
	public int optInt(@Nullable String name, int fallback) {
		return delegate.optInt(name, fallback);
	}

	@Override
	public @Nullable
	JSONArray optJSONArray(@Nullable String name) {
		return delegate.optJSONArray(name);
	}

	@Override
	public @Nullable
	JSONObject optJSONObject(@Nullable String name) {
		return delegate.optJSONObject(name);
	}

	@Override
	public long optLong(@Nullable String name) {
		return delegate.optLong(name);
	}

	@Override
	public long optLong(@Nullable String name, long fallback) {
		return delegate.optLong(name, fallback);
	}

	@Override
	public @NonNull
	String optString(@Nullable String name) {
		return delegate.optString(name);
	}

	@Override
	public @NonNull
	String optString(@Nullable String name, @NonNull String fallback) {
		return delegate.optString(name, fallback);
	}

	@Override
	public @Nullable
	JSONArray toJSONArray(@Nullable JSONArray names) throws JSONException {
		return delegate.toJSONArray(names);
	}

	@Override
	public @NonNull
	String toString() {
		// Serializes the delegate. Without this override the output would be this object's own
		// empty map.
		return delegate.toString();
	}

	@Override
	public @NonNull
	String toString(int indentSpaces) throws JSONException {
		return delegate.toString(indentSpaces);
	}
	//endregion

}
