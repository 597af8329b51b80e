/*
 * Builds analytics events, stores them and sends stored batches to the server. saveEvent and
 * trackHtmlEvent share one pipeline: add any pending duration, let the registered listener veto
 * auto-tracked events, enrich the properties with campaign and A/B test ids (and the screen
 * orientation while that is tracked), format them, write the event through EventWriter, and
 * finally offer it to the in-app trigger. reportEvents is the
 * network side, and it waits briefly for device ids before posting. Exceptions in the pipeline are
 * logged and swallowed, so an event that fails is simply dropped.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.RequestBuilder;
import ai.solsavia.analyse.core.SDKConfiguration;
import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.analyse.core.db.EventWriter;
import ai.solsavia.analyse.core.iam.InAppManager;
import ai.solsavia.analyse.core.iam.InAppTriggerHelper;
import ai.solsavia.analyse.model.InitConfig;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.ContextUtils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

	public static final String TAG = EventTracker.class.getSimpleName() + ": ";

	/**
	 * Events without an id are ignored. Before initialization, the event is queued with
	 * InAppTriggerHelper instead of being shown, so it is kept for later. After initialization,
	 * InAppManager decides whether anything is displayed.
	 */
	public static void dispatchInApp(TrackEvent event) {
		if (TextUtils.isEmpty(event.eventId)) {
			return;
		}
		if (!InitManager.getInstance().isInit()) {
			DevLogKt.logI(TAG + "notify other modules return, not init");
			InAppTriggerHelper.addEvent(event.eventId, event);
			return;
		}

		InAppManager.getInstance().showInAppIfPossible(event.eventId, event.props, event.toJson());
	}

	/**
	 * Returns false while no init config exists, so every auto-track type counts as off until
	 * configuration is loaded. A disabled type is only logged at debug level.
	 */
	public static boolean isAutoTrackEnabled(EmAnalytics.AutoTrackEventType autoTrackEvent) {
		boolean result = false;
		InitConfig initConfig = InitManager.getInstance().getInitConfig();
		if (initConfig != null) {
			result = initConfig.isAutoTrack(autoTrackEvent);
			if (!result) {
				SLogKt.sLogD(TAG + "AutoTrackEventType ignored: " + autoTrackEvent.name());
			}
		}
		return result;
	}

	/**
	 * Flushes the writer's event sender on the calling thread, while flushEventsAsync queues the same
	 * call through SingleThreadUtils.
	 */
	public static void flushEvents() {
		EventWriter.get().getEventSender().flushNow();
	}

	public void flushEventsAsync() {
		SingleThreadUtils.execute(EventTracker::flushEvents);
	}

	/**
	 * Adds "#duration" only when the pending duration is positive and still rounds to more than
	 * zero seconds. The shown callers pass plain JSONObjects here, so this reserved '#' name is
	 * accepted, although ValidatedJsonObject would refuse it.
	 */
	public final void addEventDuration(String eventId, @NonNull JSONObject props) throws JSONException {
		// attach the event duration
		long duration = AnalyseManager.getInstance().obtainEventDur(eventId);
		if (duration > 0) {
			Float seconds = TimeUtils.roundToSeconds(duration);
			if (seconds > 0)
				props.put("#duration", seconds);
		}
	}

	/// track from h5
	public void trackHtmlEvent(JSONObject eventJson) {
		// Declared outside the try so the failure log can still name the event.
		String event = "";
		if (null == eventJson || eventJson.length() == 0) {
			return;
		}
		try {
			// optString gives an empty string when "eid" is missing, and the event still goes
			// through the rest of the pipeline.
			event = eventJson.optString("eid");
			JSONObject props = eventJson.optJSONObject("props");
			if (null == props) {
				props = new JSONObject();
			}

			addEventDuration(event, props);

			// callback事件上报
			boolean ret = ReservedPropertyNames.reservedEventNames.contains(event) || invokeTrackListener(event, props);
			if (!ret) {
				SLogKt.sLogW(TAG + "save event `" + event + "` failed: onTrackEvent return false");
				return;
			}
			// Enrichment runs after the listener, so the listener never sees the campaign or A/B
			// ids.
			attachCampaignAndAbTestIds(event, props);
			attachScreenOrientation(event, props);

			JsonUtils.formatJSONObject(props);
			// Writes the processed props back into the incoming JSON, which is changed in place
			// and stored as the event.
			eventJson.put("props", props);

			TrackEvent payload = new TrackEvent(eventJson, event, props);
			EventWriter.get().saveEvent(payload);
			dispatchInApp(payload);

		} catch (Throwable th) {
			ErrorLogger.logError(th, new StringBuilder().append(TAG).append("save html event `").append(event).append("`  failed: "));
		}
	}

	public final void saveEvent(JSONObject props, String eventId) {
		try {
			if (null == props) {
				props = new JSONObject();
			}

			addEventDuration(eventId, props);

			TrackEvent payload = new TrackEvent(eventId);
			// callback事件上报
			boolean ret;
			if (ReservedPropertyNames.reservedEventNames.contains(eventId)) {
				payload.props = props;
				ret = true;
			} else {
				ret = invokeTrackListener(eventId, props);
			}
			if (!ret) {
				SLogKt.sLogW(TAG + "save event`" + eventId + "` failed, onTrackEvent return false");
				return;
			}
			try {
				String elementContent = props.optString("#element_content");
				// Caps "#element_content" at 127 characters, so a 200-character label keeps its
				// first 127. Any failure here is ignored, so trimming can never stop the event
				// from being saved.
				if (!TextUtils.isEmpty(elementContent) && elementContent.length() > 127) {
					props.putOpt("#element_content", elementContent.substring(0, 127));
				}
			} catch (Throwable ignore) {
			}
			attachCampaignAndAbTestIds(eventId, props);
			attachScreenOrientation(eventId, props);

			JsonUtils.formatJSONObject(props);
			payload.props = props;
			EventWriter.get().saveEvent(payload);
			dispatchInApp(payload);
		} catch (Throwable th) {
			th.printStackTrace();
			ErrorLogger.logError(th, new StringBuilder().append(TAG).append("save event `").append(eventId).append("` failed: "));
		}
	}

	/**
	 * Returns false without sending anything when the batch is empty or no SDK key is set. If
	 * device ids are not ready, it asks DeviceIdsManager to prepare them and waits at most one
	 * second. On a timeout or interrupt it carries on anyway, so a request can go out before the
	 * ids exist.
	 */
	@WorkerThread
	public boolean reportEvents(JSONArray events) throws PackageManager.NameNotFoundException, JSONException {
		if (events.length() == 0) {
			DevLogKt.logD(TAG + "report events return: events is empty");
			return false;
		}

		if (TextUtils.isEmpty(SDKConfiguration.getSdkKey())) {
			SLogKt.sLogD(TAG + "report events blocked: AppKey is empty");
			return false;
		}

		final Application application = ContextUtils.getApplication();

		if (!DeviceIdsManager.isReady()) {
			final CountDownLatch latch = new CountDownLatch(1);
			DeviceIdsManager.prepareIds(application, () -> {
				latch.countDown();
				return null;
			});
			try {
				latch.await(1, TimeUnit.SECONDS);
			} catch (Throwable ignored) {
			}
		}

		final JSONObject basicParams = RequestBuilder.buildBaseRequestFields();
		DevLogKt.logI(TAG + "reportEvents basic params: " + basicParams.toString(4));
		// Events are attached only after the base fields are logged, so that debug line shows just
		// the common fields.
		basicParams.put("events", events);
		SLogKt.sLogI(TAG + "reportEvents: " + events.toString(4));

		return RequestBuilder.track(basicParams);
	}

	/**
	 * Starts from true, so an event with no auto-track type (TRACK_NONE, such as a custom event),
	 * a missing listener, or a listener that throws is still saved, and the listener never sees
	 * the first of these. Only an explicit false from the listener blocks the event. The
	 * listener receives a ValidatedJsonObject over props, so its edits land in props, but names
	 * starting with '#' are refused.
	 */
	public final boolean invokeTrackListener(String event, @NonNull JSONObject props) {
		boolean ret = true;
		try {
			TrackEventListener trackEventListener = AnalyseManager.getInstance().getTrackEventListener();
			if (null != trackEventListener) {
				EmAnalytics.AutoTrackEventType type = EmAnalytics.AutoTrackEventType.autoTrackEventTypeFromEventName(event);
				// Only auto-track events are passed to the listener: every other name maps to
				// TRACK_NONE (never null), and those events are saved without asking it.
				if (type != EmAnalytics.AutoTrackEventType.TRACK_NONE) {
					ret = trackEventListener.onTrackEvent(type, event, new ValidatedJsonObject(props));
				}
			}
		} catch (Throwable th) {
			SLogKt.sLogW(TAG + "obtainTrackEventProperties get trackEvent property failed, eventName: " + event + ", " + th.getMessage());
		}
		return ret;
	}

	/**
	 * Events listed in userPropertyOperationKeys get no extra ids. For all other events, each of the
	 * three additions is guarded on its own, so a failure in one still lets the others run.
	 * Campaign ids are written as strings.
	 */
	public final void attachCampaignAndAbTestIds(String eventId, JSONObject props) {
		boolean isUserOperations = ReservedPropertyNames.userPropertyOperationKeys.contains(eventId);

		if (!isUserOperations) {
			// ---------------------------------------- CAMPAIGN IDS ----------------------------------------
			try {
				List<Long> validCampaignIds = CampaignManager.getValidCampaigns();
				if (validCampaignIds != null && !validCampaignIds.isEmpty()) {
					try {
						JSONArray cids = new JSONArray();
						for (Long cId : validCampaignIds) {
							cids.put(String.valueOf(cId));
						}
						props.put("#push_cids", cids);
					} catch (JSONException ex) {
						DevLogKt.logW(TAG + " track event: " + eventId + " add campaign id failed: " + ex.getMessage());
					}
				}
			} catch (Throwable th) {
				ErrorLogger.logError(th, new StringBuilder().append(TAG).append(" track event: ").append(eventId).append(" add campaign id failed: "));
			}

			// ---------------------------------------- AB_TEST VIDS----------------------------------------
			try {
				String abVids = ABTestManager.getInstance().getExposedVersions();
				if (!TextUtils.isEmpty(abVids)) {
					String[] vids = abVids.split(",");
					// A string made only of commas, such as ",", splits into an empty array, so no
					// "#ab_vids" key is written. For "3,,7", the empty entry is skipped and
					// ["3","7"] is stored.
					if (vids.length > 0) {
						JSONArray vidArray = new JSONArray();
						for (String vid : vids) {
							if (!TextUtils.isEmpty(vid)) {
								vidArray.put(vid);
							}
						}
						props.put("#ab_vids", vidArray);
					}
				}
			} catch (Throwable th) {
				ErrorLogger.logError(th, new StringBuilder().append(TAG).append(" track event: ").append(eventId).append(" add abtest ids failed: "));
			}

			// ---------------------------------------- AB_TEST IDS ----------------------------------------
			try {
				String abIds = ABTestManager.getInstance().getExposedIds();
				if (!TextUtils.isEmpty(abIds)) {
					String[] ids = abIds.split(",");
					// Applies the same filtering as the version list: "a,,b" becomes ["a","b"],
					// and "," writes no key at all.
					if (ids.length > 0) {
						JSONArray idArray = new JSONArray();
						for (String id : ids) {
							if (!TextUtils.isEmpty(id)) {
								idArray.put(id);
							}
						}
						props.put("#ab_ids", idArray);
					}
				}
			} catch (Throwable th) {
				ErrorLogger.logError(th, new StringBuilder().append(TAG).append(" track event: ").append(eventId).append(" add abtest ids failed: "));
			}
		}
	}

	/**
	 * While enableTrackScreenOrientation(true) holds, every event except the user-property
	 * operations carries "#screen_orientation": the last orientation the listener saw, in degrees
	 * (0 portrait, 90 landscape, 180 reverse portrait, 270 reverse landscape).
	 */
	public final void attachScreenOrientation(String eventId, JSONObject props) throws JSONException {
		ScreenOrientationListener listener = AnalyseManager.getInstance().getOrientationDetector();
		if (listener != null && listener.rotationEnabled
				&& !ReservedPropertyNames.userPropertyOperationKeys.contains(eventId)) {
			props.put("#screen_orientation", listener.orientation);
		}
	}

	/**
	 * Hands saveEvent to SingleThreadUtils. Note that saveEvent takes props first and the event id
	 * second.
	 */
	public void trackEventAsync(String event, JSONObject props) {
		SingleThreadUtils.execute(() -> saveEvent(props, event));
	}

	/**
	 * The JVM initializes this holder class on first access, so the shared instance is created
	 * lazily, exactly once.
	 */
	public static final class SingletonHolder {
		public static final EventTracker INSTANCE = new EventTracker();
	}
}
