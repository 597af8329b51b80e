/*
 * Static soft reference to the Application. It is null until assigned, and get() can return null
 * once the garbage collector clears it.
 */
package app.analytics;

import android.app.Application;

import java.lang.ref.SoftReference;

/**
 * 应用引用管理类
 * 以软引用静态持有 Application
 */
public final class ApplicationRef {
    public static SoftReference<Application> applicationRef;
}
