/*
 * Plain constants with no fields or behaviour; only name and ordinal distinguish them.
 */
package app.analytics

/**
 * 过渡动画类型
 * 定义支持的动画效果类型
 */
enum class TransitionType {
    NONE,        // 无动画
    SLIDE_UP,    // 从底向上滑动
    SLIDE_DOWN,  // 从顶部向下滑动
    SLIDE_LEFT,  // 从右向左滑动
    SLIDE_RIGHT, // 从左向右滑动
    FADE_IN_OUT  // 淡入淡出动画
}
