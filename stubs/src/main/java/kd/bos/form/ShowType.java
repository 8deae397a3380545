// Stand-in for the host platform's API: the ways a form can be shown.
package kd.bos.form;

/**
 * The ways a form can be shown.
 */
public enum ShowType {
    /** A modal dialog. */
    Modal
}
