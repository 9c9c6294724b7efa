/*
 * Pairs a string resource id with up to two format arguments, and resolves them through
 * Context.getString when format is called.
 */
package app.motor;

import android.content.Context;

public class FormattedText {
    public int resourceId;
    public String firstArg;
    public String secondArg = null;

    public FormattedText(int resourceId, String firstArg){
        this.resourceId = resourceId;
        this.firstArg = firstArg;
    }
    public FormattedText(int resourceId, String firstArg, String secondArg) {
        this.resourceId = resourceId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * The arguments decide which getString overload is used: none, one or two. A null first
     * argument with a non-null second matches no case and returns "[]".
     */
    public String format(Context context) {
        if (this.firstArg == null && this.secondArg == null) {
            return context.getString(this.resourceId);
        } else if ((this.firstArg != null) && (this.secondArg == null)){
            return context.getString(this.resourceId, this.firstArg);
        } else if ((this.firstArg != null) && (this.secondArg != null)){
            return context.getString(this.resourceId, this.firstArg, this.secondArg);
        }
        return "[]";
    }
}
