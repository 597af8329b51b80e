/*
 * Told how the SDK's start ended.
 */
package ai.solsavia.analyse;

public interface InitListener {
    void onInitSuccess();

    void onInitFailed(EmError error);
}
