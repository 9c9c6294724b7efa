/*
 * Immutable pair of a target class and a HelpActivity.HelpPage, marked Serializable so it can be
 * stored with Java serialization.
 */
package app.config;

import com.siemens.configapp.HelpActivity;

import java.io.Serializable;

public class HelpTarget implements Serializable {

    private HelpActivity.HelpPage helpPage;
    private Class targetClass;

    public HelpTarget(Class targetClass, HelpActivity.HelpPage helpPage) {
        this.targetClass = targetClass;
        this.helpPage = helpPage;
    }

    public HelpActivity.HelpPage getHelpPage() {
        return helpPage;
    }

    public Class getTargetClass() {
        return targetClass;
    }
}
