/*
 * Reflectively calls a static getOsBrand method on a system class and checks whether the result
 * equals "harmony", ignoring case.
 */
package app.analytics;

import java.lang.reflect.Method;

/**
 *   OS品牌工具
 *
 */
public final class OsBrandUtils {
	public static volatile String sessionId = "";

	public static final class HarmonyChecker {
		public final boolean isHarmonyOs() {
			boolean ret = false;

			try {
				Class buildExClass = Class.forName("com.huawei.system.BuildEx");
				Method obtainMethod = buildExClass.getMethod("getOsBrand");
				Object osBrand = obtainMethod.invoke(buildExClass);
				// A non-String result counts as false. So does any reflection failure, such as the
				// class being absent, because it is swallowed below.
				if (osBrand instanceof String) {
					ret = ((String) osBrand).equalsIgnoreCase("harmony");
				}
			} catch (Throwable ignore) {
			}

			return ret;
		}

	}

	public static final HarmonyChecker harmonyChecker = new HarmonyChecker();

}
