/*
 * Integer identifiers for three tags that fragment code can set on views.
 */
package app.fragment;

public abstract class FragmentViewTags {
    public static final int fragment_container_view_tag = 2131362112;
    public static final int special_effects_controller_view_tag = 2131362495;
    public static final int visible_removing_fragment_view_tag = 2131362675;
}
