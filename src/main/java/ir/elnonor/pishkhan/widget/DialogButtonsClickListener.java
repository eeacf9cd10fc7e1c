/*
 * Callbacks for the left, right and close buttons of such a dialog.
 */
package ir.elnonor.pishkhan.widget;

/**
 * Answers of a dialog made by WidgetHelper.showDialog.
 */
public interface DialogButtonsClickListener {
    void onLeftButtonClick();

    void onRightButtonClick();

    void onCloseButtonClick();
}
