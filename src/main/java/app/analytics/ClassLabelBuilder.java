/*
 * Appends the class's simple name and then the suffix to the given builder, and returns the
 * builder's whole content. Anything already in sb therefore appears before the result.
 */
package app.analytics;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class ClassLabelBuilder {

    public static String buildClassLabel(Class<?> cls, StringBuilder sb, String suffix) {
        sb.append(cls.getSimpleName());
        sb.append(suffix);
        return sb.toString();
    }
}
