// Stand-in for the host platform's API: the callback run when a shown form closes.
package kd.bos.form;

/**
 * The callback run when a shown form closes: the plug-in to call back and the action id it sees.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    /**
     * Creates the callback to the plug-in with the action id.
     */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * The plug-in to call back.
     */
    public Object getPlugin() {
        return plugin;
    }

    /**
     * The action id the plug-in sees.
     */
    public String getActionId() {
        return actionId;
    }
}
