/*
 * Mutable holder that groups an activity, an associated object and a view. All fields are public
 * and are not null-checked.
 */
package app.analytics;

import android.app.Activity;
import android.view.View;

/**
 * 视图相关上下文
 *
 */
public class ViewContext {
	/**
	 * 所属Activity
	 */
	public Activity activity;

	/**
	 * 关联的实例
	 */
	public Object target;

	/**
	 * 当前视图
	 */
	public View view;

	public ViewContext(Activity activity, Object target, View view) {
		this.activity = activity;
		this.target = target;
		this.view = view;
	}
}
