/*
 * Declares one compile-time int constant, which Java inlines into every class that reads it.
 */
package app.resources;

public abstract class ViewTreeIds {

    public static final int view_tree_view_model_store_owner = 2131362673;
}
