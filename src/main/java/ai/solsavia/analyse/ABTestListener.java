/*
 * Told, on the main thread, that new A/B test values were fetched; read them with getABTestValue.
 */
package ai.solsavia.analyse;

public interface ABTestListener {
    void onGetABTestConfig();
}
