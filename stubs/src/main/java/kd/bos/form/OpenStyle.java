// Stand-in for the host platform's API: the open style of a form.
package kd.bos.form;

/**
 * The open style of a form.
 */
public class OpenStyle {

    private ShowType showType;

    /**
     * How the form is shown, or {@code null} when not set.
     */
    public ShowType getShowType() {
        return showType;
    }

    /**
     * Sets how the form is shown.
     */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
