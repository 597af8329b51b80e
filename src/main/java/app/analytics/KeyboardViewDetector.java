/*
 * Guesses whether a view is a key on an on-screen keyboard. Its text must be exactly one ASCII
 * letter or digit, and a sibling, or a child of a sibling one level up, must look the same. A
 * match tags the containing ViewGroup with em_analytics_tag_view_keyboard, so later keys in that
 * container are answered from the tag without scanning.
 */
package app.analytics;

import ai.solsavia.sdk.code.R;

import android.view.View;
import android.view.ViewGroup;

import java.util.regex.Pattern;

public class KeyboardViewDetector {
    public static boolean isKeyboardView(View view) {
        boolean isKeyboardView = false;

        String viewText = ActivityResolver.getViewText(view, false);
        // 是否包含字母数字--Text有内容
        boolean charContains = Pattern.matches("^([A-Za-z]|[0-9])", viewText);
        if (charContains) {
            //父控件判断是否是同级元素
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg.getTag(R.id.em_analytics_tag_view_keyboard) != null) {
                    isKeyboardView = true; // Mark返回true
                } else {
                    // Siblings are scanned first, skipping the view itself; in a row "Q","W","E",
                    // view "Q" matches at "W".
                    int currIndex = vg.indexOfChild(view);
                    int total = vg.getChildCount();
                    if (total > 1) {
                        boolean found = false;
                        for (int n = 0; n < total; n++) {
                            if (currIndex == n) {
                                continue;
                            }

                            View v = vg.getChildAt(n);
                            if (Pattern.matches("^([A-Za-z]|[0-9])", ActivityResolver.getViewText(v, false))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) { // Found
                            vg.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                            return true;
                        }
                    }
                    // With no matching sibling, the search moves up one level to the parent's
                    // siblings.
                    isKeyboardView = markKeyboardView(vg);
                }
            } else if (view.getParent() instanceof View) {
                isKeyboardView = markKeyboardView((View) view.getParent());
            }
        }

        return isKeyboardView;
    }

    /**
     * Checks the siblings of the given container. An already tagged sibling means true. Otherwise,
     * a sibling whose text is a single character, or a ViewGroup with such a direct child, is
     * tagged along with the shared parent. Nothing higher is searched.
     */
    public static boolean markKeyboardView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg.getTag(R.id.em_analytics_tag_view_keyboard) != null) {
                return true;
            }
            int total = vg.getChildCount();
            if (total > 1) {
                int currIndex = vg.indexOfChild(view);
                for (int n = 0; n < total; n++) {
                    if (currIndex == n) {
                        continue;
                    }

                    View v = vg.getChildAt(n);

                    if (v.getTag(R.id.em_analytics_tag_view_keyboard) != null) {
                        return true;
                    }

                    boolean found = false;
                    // 因为都是TextView类型，暂时按照这个逻辑，找到对应的nX行
                    if (v instanceof ViewGroup) { // 同级下
                        ViewGroup vChild = (ViewGroup)v;
                        int totalChild = vChild.getChildCount();
                        for (int nn = 0; nn < totalChild; nn++) {
                            View vGroupChild = vChild.getChildAt(nn);
                            String text = ActivityResolver.getViewText(vGroupChild, false);
                            boolean nContains = Pattern.matches("^([A-Za-z]|[0-9])", text);
                            if (nContains) {
                                found = true;
                                break;
                            }
                        }
                    } else {
                        found = Pattern.matches("^([A-Za-z]|[0-9])", ActivityResolver.getViewText(v, false));
                    }
                    if (found) { // Found
                        // Tagging both the matching sibling and the parent lets later calls stop
                        // early, at the vg check or at the per-sibling check.
                        v.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                        vg.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");

                        return true;
                    }
                }
            }
        }
        return false;
    }
}
