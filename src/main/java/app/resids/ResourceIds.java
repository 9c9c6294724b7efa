/*
 * Holds fixed int constants named after styling and font attributes. The class is abstract and has
 * only static final fields, so code just reads these values. Being compile-time constants, they
 * are inlined into the code that uses them, so changing a value here needs that code recompiled.
 */
package app.resids;

public abstract class ResourceIds {
    public static final int alpha = 2130968626;


    public static final int font = 2130969100;
    public static final int fontProviderAuthority = 2130969102;
    public static final int fontProviderCerts = 2130969103;
    public static final int fontProviderFetchStrategy = 2130969104;
    public static final int fontProviderFetchTimeout = 2130969105;
    public static final int fontProviderPackage = 2130969106;
    public static final int fontProviderQuery = 2130969107;
    public static final int fontProviderSystemFontFamily = 2130969108;
    public static final int fontStyle = 2130969109;
    public static final int fontVariationSettings = 2130969110;
    public static final int fontWeight = 2130969111;
    public static final int lStar = 2130969207;
    public static final int nestedScrollViewStyle = 2130969451;
    public static final int queryPatterns = 2130969520;
    public static final int shortcutMatchRequired = 2130969571;
    public static final int ttcIndex = 2130969830;
}
