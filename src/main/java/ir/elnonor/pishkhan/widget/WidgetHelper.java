/*
 * Builds the app's custom dialogs and toasts and measures screen values for them. showDialog and
 * showDownloadListDialog create, show and return dialogs in the Dialog style, while progressDialog
 * only builds one. showToast sets its text to the action bar height. getActionBarHeight works that
 * height out and caches it in the default preferences, one value per orientation. The download
 * dialog opens links through GeneralHelper.createWebIntent.
 */
package ir.elnonor.pishkhan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.service.model.VersionInfoResponse;

import java.util.List;

public class WidgetHelper {
    /**
     * Fallback height in dp, used when the theme cannot resolve actionBarSize.
     */
    public static final int DEFAULT_ACTION_BAR_HEIGHT_DIP = 56;
    /**
     * Preference keys that cache the measured action bar height per orientation.
     */
    private static final String ACTION_BAR_HEIGHT_PORTRAIT = "ActionBarHeightPortrait";
    private static final String ACTION_BAR_HEIGHT_LAND = "ActionBarHeightLand";

    /**
     * The title is required, and the message is set only when non-null. Both button texts are
     * needed for the button row; if either is missing, the whole row is hidden and no button
     * listeners are set. Each button dismisses the dialog before calling the listener, while the
     * close button calls it first and dismisses after. The listener may be null.
     */
    public static Dialog showDialog(final Context context, int title, Integer message, Integer leftButtonText, Integer rightButtonText, boolean closeButtonVisible,
                                    final DialogButtonsClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.popup);

        ((TextView) dialog.findViewById(R.id.popup_title)).setText(title);
        if (message != null) {
            ((TextView) dialog.findViewById(R.id.popup_description)).setText(message);
        }

        if (rightButtonText != null && leftButtonText != null) {
            TextView leftButton = (TextView) dialog.findViewById(R.id.popup_leftButton);
            leftButton.setText(leftButtonText);
            leftButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onLeftButtonClick();
                }
            });
            TextView rightButton = (TextView) dialog.findViewById(R.id.popup_rightButton);
            rightButton.setText(rightButtonText);
            rightButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onRightButtonClick();
                }
            });
        } else {
            dialog.findViewById(R.id.popup_buttonsContainer).setVisibility(View.GONE);
        }

        // INVISIBLE keeps the button's layout space, and its click listener is still attached
        // below.
        if (!closeButtonVisible) {
            dialog.findViewById(R.id.popup_closeButton).setVisibility(View.INVISIBLE);
        }

        dialog.findViewById(R.id.popup_closeButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCloseButtonClick();

                dialog.dismiss();
            }
        });

        // Cancelling only dismisses; the listener is not told.
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Copies the links into an array for an ArrayAdapter, which labels each row with
     * DownloadLink.toString, that is, the title.
     */
    public static Dialog showDownloadListDialog(final Context context, List<VersionInfoResponse.DownloadLink> downloadLinks) {
        final VersionInfoResponse.DownloadLink[] downloadLinksArray = downloadLinks.toArray(new VersionInfoResponse.DownloadLink[downloadLinks.size()]);
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.download_list_popup);
        ListView listView = (ListView) dialog.findViewById(R.id.downloadListPopup_list);

        final ArrayAdapter<VersionInfoResponse.DownloadLink> adapter = new ArrayAdapter<VersionInfoResponse.DownloadLink>(context, R.layout.download_list_item, R.id.downloadListItem_text, downloadLinksArray);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VersionInfoResponse.DownloadLink item = adapter.getItem(position);
                // The dialog is dismissed only after startActivity succeeds. If it throws, the
                // error is logged, a toast names the link, and the dialog stays open so another
                // link can be chosen.
                try {
                    Intent intent = GeneralHelper.createWebIntent(item.url);
                    context.startActivity(intent);
                    dialog.dismiss();
                } catch (Exception e) {
                    Logger.instance().w("Can't open " + item.title + " with url: " + item.url);
                    WidgetHelper.showToast(context, context.getString(R.string.cantFindProgramToOpenLink, item.title));
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Unlike the other builders, this returns the dialog without showing it; the caller must show
     * it and later dismiss it.
     */
    public static Dialog progressDialog(Context context, int message) {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.progress_dialog);

        ((TextView) dialog.findViewById(R.id.progressDialog_message)).setText(message);
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Inflates the custom toast layout and sets the text height to the action bar height. The
     * toast shows briefly at the top, stretched to full width with zero offsets.
     */
    public static void showToast(Context context, String message) {
        Toast toast = new Toast(context);

        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView text = (TextView) view.findViewById(R.id.toast_text);
        text.setText(message);

        int actionBarHeight = getActionBarHeight(context);
        text.setHeight(actionBarHeight);

        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);

        toast.show();
    }

    public static void showToast(Context context, int message) {
        showToast(context, context.getString(message));
    }

    /**
     * Orientation comes from the app_isPortrait resource, and a stored 0 means nothing is cached
     * yet. If nothing is cached, it resolves actionBarSize from the theme, converts it to pixels,
     * caches it for this orientation and returns it. If the attribute does not resolve, it returns
     * 56 dp in pixels without caching, so the next call tries again.
     */
    public static int getActionBarHeight(Context context) {
        boolean isPortrait = context.getResources().getBoolean(R.bool.app_isPortrait);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int lastActionBarHeight = isPortrait ? preferences.getInt(ACTION_BAR_HEIGHT_PORTRAIT, 0) : preferences.getInt(ACTION_BAR_HEIGHT_LAND, 0);
        if (lastActionBarHeight != 0) {
            return lastActionBarHeight;
        }

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

            SharedPreferences.Editor editor = preferences.edit();
            if (isPortrait) {
                editor.putInt(ACTION_BAR_HEIGHT_PORTRAIT, actionBarHeight);
            } else {
                editor.putInt(ACTION_BAR_HEIGHT_LAND, actionBarHeight);
            }
            editor.commit();
            return actionBarHeight;
        }
        return GeneralHelper.dipToPx(context.getResources(), DEFAULT_ACTION_BAR_HEIGHT_DIP);
    }

    /**
     * Below HONEYCOMB_MR2 it reads getWidth, and later versions fill a Point through getSize. Both
     * give the default display's width in pixels.
     */
    public static int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }

        return width;
    }
}
