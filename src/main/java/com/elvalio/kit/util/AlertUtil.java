/*
 * Static helpers that build non-cancelable AlertDialogs and one ProgressDialog at a time. The most
 * recent alert and the current progress dialog are kept in static fields that every caller shares.
 * isShowing, isAlertShowing and the dismiss methods act only on those stored dialogs. A progress
 * dialog must be released through dismissProgress before another can be created; until then, each
 * showProgress variant only logs an error.
 */
package com.elvalio.kit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

public class AlertUtil {

    public static final String TAG = "AlertUtil";
    /**
     * The single progress dialog shared by all callers; null means none is held. It is set only by
     * the showProgress variants and cleared only by dismissProgress.
     */
    private static ProgressDialog dialog = null;
    /**
     * Each show method overwrites this reference without dismissing the alert it replaces, so
     * dismissAlert and isAlertShowing reach only the most recent alert.
     */
    private static AlertDialog alert = null;


    /**
     * Shows one button with the R.string.ok label. When the listener is null, a default listener
     * is used that only cancels the dialog. Because the dialog is built non-cancelable, the back
     * key does not close it; only the button does.
     */
    public static void show(Context context, String title, String msg, OnClickListener listener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(Boolean.FALSE);
        builder.setTitle(title);
        builder.setMessage(msg);

        if (listener == null) {

            //add a OK button
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int w) {
                    // if this button is clicked, close the dialog
                    dialog.cancel();
                }
            });

        } else {
            builder.setPositiveButton(R.string.ok, listener);
        }

        alert = builder.create();
        alert.show();
    }


    /**
     * This method shows an AlertDialog with cancel button.
     *
     * @param listener listener for ok
     * @param cancelListener listener for cancel
     */
    public static void showWithCancel(Context context, String title, String msg, String positive, OnClickListener listener, OnClickListener cancelListener) {

        // The positive label comes from the caller, but the negative label is always
        // R.string.cancel. Either listener left null is replaced by one that just cancels the
        // dialog.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(Boolean.FALSE);
        builder.setTitle(title);
        builder.setMessage(msg);


        if (listener == null) {
            //add a OK button
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int w) {
                    // if this button is clicked, close the dialog
                    dialog.cancel();
                }
            });

        } else {
            builder.setPositiveButton(positive, listener);
        }

        if (cancelListener == null) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // if this button is clicked, cancel
                    dialog.cancel();
                }
            });
        } else {
            builder.setNegativeButton(R.string.cancel, cancelListener);
        }

        alert = builder.create();
        alert.show();
    }

    /**
     * Same as the other showWithCancel, but the caller also supplies the negative label, and the
     * dialog is only shown when the activity is not finishing.
     */
    public static void showWithCancel(Context context, String title, String msg,
                                      String positive, OnClickListener listener,
                                      String cancel, OnClickListener cancelListener) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(Boolean.FALSE);
        builder.setTitle(title);
        builder.setMessage(msg);

        if (listener == null) {
            //add a OK button
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int w) {
                    // if this button is clicked, close the dialog
                    dialog.cancel();
                }
            });

        } else {
            builder.setPositiveButton(positive, listener);
        }

        if (cancelListener == null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // if this button is clicked, cancel
                    dialog.cancel();
                }
            });
        } else {
            builder.setNegativeButton(cancel, cancelListener);
        }

        alert = builder.create();
        // The context must be an Activity, or this cast throws ClassCastException. When the
        // activity is finishing, the dialog is still stored in alert but never shown, so
        // isAlertShowing returns false.
        if (!((Activity) context).isFinishing()) {
            alert.show();
        }
    }

    /**
     * Three buttons: positive, negative and neutral. Each null listener is replaced by one that
     * cancels the dialog.
     */
    public static void showWithCancelNeutral(Context context, String title, String message,
                                             String yes, OnClickListener yesClick,
                                             String no, OnClickListener noClick,
                                             String neutralMessage, OnClickListener neutralClick) {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setCancelable(Boolean.FALSE);
            builder.setTitle(title);
            builder.setMessage(message);


            if (yesClick == null) {
                //add a OK button
                builder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        // if this button is clicked, close the dialog
                        dialog.cancel();
                    }
                });

            } else {
                builder.setPositiveButton(yes, yesClick);
            }

            if (noClick == null) {
                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // if this button is clicked, cancel
                        dialog.cancel();
                    }
                });
            } else {
                builder.setNegativeButton(no, noClick);
            }

            if (neutralClick == null) {
                builder.setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // if this button is clicked, cancel
                        dialog.cancel();
                    }
                });
            } else {
                builder.setNeutralButton(neutralMessage, neutralClick);
            }

            alert = builder.create();
            alert.show();
    }

    /**
     * Creates a dialog only when none is held. A second call before dismissProgress only logs an
     * error, and the existing dialog keeps its old title and message.
     */
    public static void showProgress(Context context, String title, String msg) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(Boolean.FALSE);
            dialog.setTitle(title);
            dialog.setMessage(msg);

            dialog.show();
        } else {
            DebugLog.e(TAG, "ProgressDialog is already showing.");
        }
    }


    /**
     * The button label is always "Cancel" and it uses the positive slot. With a null listener no
     * button is added, and since the dialog is non-cancelable, it then closes only through
     * dismissProgress.
     */
    public static void showProgressWithCancel(Context context, String title, String msg, OnClickListener listener) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(Boolean.FALSE);
            dialog.setTitle(title);
            dialog.setMessage(msg);

            if(listener != null){
                dialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", listener);
            }

            dialog.show();
        } else {
            DebugLog.e(TAG, "ProgressDialog is already showing.");
        }
    }


    /**
     * Same as the other showProgressWithCancel, but the button label comes from the caller.
     */
    public static void showProgressWithCancel(Context context, String title, String msg, String cancel, OnClickListener listener) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(Boolean.FALSE);
            dialog.setTitle(title);
            dialog.setMessage(msg);

            if(listener != null){
                dialog.setButton(ProgressDialog.BUTTON_POSITIVE, cancel, listener);
            }

            dialog.show();
        } else {
            DebugLog.e(TAG, "ProgressDialog is already showing.");
        }
    }

    /**
     * Changes the message only while the held dialog is visible; a held but hidden dialog keeps
     * its old text.
     */
    public static void updateProgressMessage(String msg) {
        if (dialog!=null && dialog.isShowing()) {
            dialog.setMessage(msg);
        }
    }

    public static void updateProgress(int value) {
    }

    /**
     * Returns false when no dialog is held. Otherwise it returns the held dialog's own visibility,
     * which can be false if the dialog was closed without going through dismissProgress.
     */
    public static boolean isShowing() {
        if (dialog!=null) {

            return dialog.isShowing();

        }
        return Boolean.FALSE;
    }

    public static boolean isAlertShowing() {
        if (alert!=null) {

            return alert.isShowing();

        }
        return Boolean.FALSE;
    }

    /**
     * Dismisses the dialog and clears the reference so the next showProgress call can create a new
     * one. When none is held, it only logs an error.
     */
    public static void dismissProgress(){
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        } else {
            DebugLog.e(TAG, "ProgressDialog is null.");
        }
    }

    /**
     * Dismisses only the most recent alert and clears the reference; earlier alerts overwritten by
     * later show calls are not touched.
     */
    public static void dismissAlert(){
        if (alert != null) {
            alert.dismiss();
            alert = null;
        } else {
            DebugLog.e(TAG, "AlertDialog is null.");
        }
    }
}
