/*
 * Records each in-app callback as a line of text, and keeps click actions and custom-action
 * arguments for tests to inspect. Every list is copy-on-write, so callbacks can append while a
 * test thread reads.
 */
package ai.solsavia.testing;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ai.solsavia.push.iam.InAppMessageListener;
import ai.solsavia.push.iam.model.InAppAction;
import ai.solsavia.push.iam.model.InAppCampaign;

/** An app's in-app listener that writes down each call, as "shown 12 Name", and whether it came on the main thread. */
public class RecordingInAppListener extends InAppMessageListener {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<InAppAction> actions = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> customActions = new CopyOnWriteArrayList<>();
    /**
     * It starts true and is ANDed with each call's main-looper check, so a single call off the
     * main thread leaves it false for good.
     */
    public volatile boolean allOnMainThread = true;

    private void record(String call) {
        allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
        calls.add(call);
    }

    @Override
    public void onInAppMessageShown(InAppCampaign campaign) {
        record("shown " + campaign.getCampaignId() + " " + campaign.getCampaignName());
    }

    @Override
    public void onInAppMessageDismissed(InAppCampaign campaign) {
        record("dismissed " + campaign.getCampaignId() + " " + campaign.getCampaignName());
    }

    @Override
    public void onInAppMessageClicked(InAppCampaign campaign, InAppAction action) {
        // The action is stored before record runs, so a test that sees the clicked line already
        // finds its action in the list.
        actions.add(action);
        record("clicked " + campaign.getCampaignId() + " " + action.getActionType());
    }

    @Override
    public void handleInAppMessageCustomAction(Map<String, ?> args) {
        // The unchecked cast lets the wildcard map be stored as is in a list typed Map<String,
        // Object>.
        @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) args;
        customActions.add(data);
        record("custom " + args);
    }
}
