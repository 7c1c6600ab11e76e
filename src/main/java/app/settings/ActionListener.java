/*
 * Two callbacks, one for confirming and one for cancelling an action.
 */
package app.settings;

public interface ActionListener {
    void onConfirm();
    void onCancel();
}
