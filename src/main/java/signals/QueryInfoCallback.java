/*
 * Receives a generated ad query signal with the key it was generated under.
 */
package signals;

public interface QueryInfoCallback {
    void onQueryInfo(String key, String query);
}
