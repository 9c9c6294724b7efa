/*
 * Common view of catalog items: an index, and a name localized through a Context.
 */
package app.motor;

import android.content.Context;

public interface LocalizedItem {
    public String getDisplayName(Context context);

    public int getIndex();
}
