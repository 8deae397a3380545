// Stand-in for the host platform's API: how a form is to be shown.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * How a form is to be shown: its id, custom parameters, open style, close callback and app id.
 */
public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new HashMap<>(16);
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String appId;

    /**
     * The id of the form to show.
     */
    public String getFormId() {
        return formId;
    }

    /**
     * Sets the id of the form to show.
     */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * The custom parameters handed to the form (modifiable).
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * The open style (modifiable).
     */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /**
     * The callback run when the form closes, or {@code null}.
     */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    /**
     * Sets the callback run when the form closes.
     */
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * The id of the app the form belongs to.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Sets the id of the app the form belongs to.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
