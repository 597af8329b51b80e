/*
 * BaseJsCallback extension that adds a single setter taking a visibility flag.
 */
package app.analytics;

import ai.solsavia.web.BaseJsCallback;

public interface WebCloseCallback extends BaseJsCallback {
	void setCloseVisible(boolean visible);
}
