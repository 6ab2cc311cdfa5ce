/*
 * Builds and shows six kinds of dialog (info, yes/no, yes/no/neutral, progress, raw custom views,
 * and an edit-text variant) through one DialogFragment subclass. Factory methods write the type,
 * texts and flags into the argument Bundle and assign listeners and the view factory directly to
 * fields. onCreateDialog later reads the Bundle back and switches on the type to build the
 * matching dialog. Because the listeners live only in fields, setRetainInstance(true) in onCreate
 * is what keeps them across configuration changes. Every built dialog gets an on-show hook that
 * finds the title view by reflection and recolours plain View children of the window's root.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.R;
import com.gallavio.util.Log;

import java.lang.reflect.Field;

/**
 * A dialog fragment that is retained across configuration changes, so that
 * the dialog is shown again when the orientation is changed.
 * 
 * When the instance is retained, the dismiss listener of the dialog is removed
 * as its view is destroyed, so onDismiss is not called in that case.
 * The onCancel will let you know if the user cancelled the dialog.
 */
public class AlertDialogFragment extends DialogFragment{

    private static final String TAG_LOG = AlertDialogFragment.class.getCanonicalName();

    /**
     * Type codes stored under KEY_TYPE; onCreateDialog switches on them, and any other value
     * leaves the returned dialog null.
     */
    private static final int DIALOG_INFO = 1;
    private static final int DIALOG_YESNO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_RAW = 4;
    private static final int DIALOG_EDITTEXT = 5;
    private static final int DIALOG_YESNONEUTRAL = 6;
    /**
     * Bundle keys shared by the Factory writers and onCreateDialog; a key that was never written
     * reads back as null for strings and false for booleans.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_INDETERMINATED_PROGRESS = "indeterminateProgress";
    private static final String KEY_EDITTEXT_ID = "editTextId";

    private static final String KEY_POSITIVE_LABEL = "positiveLabel";
    private static final String KEY_NEGATIVE_LABEL = "negativeLabel";
    private static final String KEY_NEUTRAL_LABEL = "neutralLabel";
    
    /**
     * These fields are not in the argument Bundle, so they are only kept when the retained
     * instance itself survives; a fragment rebuilt from saved state would see them null.
     */
    RawDialogViewsFactory viewsFactory;
    DialogInterface.OnClickListener positiveClickListener;
    DialogInterface.OnClickListener negativeClickListener;
    DialogInterface.OnClickListener neutralClickListener;
    
    DialogInterface.OnCancelListener onCancelListener;
    /**
     * Only the progress dialog uses this listener, and no Factory method assigns it, so it stays
     * null unless set from within the package.
     */
    DialogInterface.OnDismissListener onDismissListener;
    /**
     * Holds the edit-text dialog so onPause can dismiss it; the other dialog types never set it.
     */
    private Dialog unrecoverableDlg;
    /**
     * Static, so it is shared by every instance: the last createTwoQuestionWithInputDialog call
     * decides which EditText any edit-text dialog receives.
     */
    private static EditText editText;

    /**
     * Supplies custom title and body views; the two-argument body variant is used only by the
     * edit-text dialog and receives the shared EditText.
     */
    public interface RawDialogViewsFactory {
        public View createBodyView(FragmentActivity activity);
        public View createBodyView(FragmentActivity activity, EditText edittext);
        public View createTitleView(FragmentActivity activity);
    }

    /**
     * Each method creates a fresh instance, fills its arguments and fields, and returns it
     * unshown; the caller shows it.
     */
    public static class Factory {
        /**
         * An informative dialog whose body is built by the given factory.
         */
        public static DialogFragment createInformativeDialog(String title, String message, String neutralButtonLabel
                                                           , RawDialogViewsFactory factory) {
            // Delegates with no neutral click listener and cancelable false, so the button only
            // dismisses and the back key does nothing.
            return createInformativeDialog(title,message, neutralButtonLabel, null, factory, false);
        }
        
        /**
         * An informative dialog whose body is built by the given factory.
         */
        public static DialogFragment createInformativeDialog(String title, String message, String neutralButtonLabel,
        		DialogInterface.OnClickListener neutralClickListener,
        		        RawDialogViewsFactory factory, boolean cancelable) {
            
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_INFO);
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_NEUTRAL_LABEL, neutralButtonLabel);
            args.putBoolean(KEY_CANCELABLE, cancelable);
            dialog.setArguments(args);
            dialog.viewsFactory = factory;
            dialog.neutralClickListener = neutralClickListener;
            return dialog;
        }
        
        
        /**
         * A modal yes/no dialog.
         */
        public static DialogFragment createYesNoDialog(String title, String message
                                                     , String positiveButtonLabel, 
                                                       DialogInterface.OnClickListener positiveListener
                                                     , String negativeButtonLabel, 
                                                       DialogInterface.OnClickListener negativeListener) {
            
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_YESNO);
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_POSITIVE_LABEL, positiveButtonLabel);
            args.putString(KEY_NEGATIVE_LABEL, negativeButtonLabel);
            // Always non-cancelable, so the user must pick one of the two buttons.
            args.putBoolean(KEY_CANCELABLE, false);
            dialog.setArguments(args);
            dialog.positiveClickListener = positiveListener;
            dialog.negativeClickListener = negativeListener;
            return dialog;
        }
        /**
         * A modal yes/no/neutral dialog.
         */
        public static DialogFragment createYesNoNeutralDialog(String title, String message
                , String positiveButtonLabel, 
                  DialogInterface.OnClickListener positiveListener
                , String negativeButtonLabel, 
                  DialogInterface.OnClickListener negativeListener
                , String neutralButtonLabel, DialogInterface.OnClickListener neutralListener
                , DialogInterface.OnCancelListener cancelListener) {

	        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
	        Bundle args = new Bundle();
	        args.putInt(KEY_TYPE, DIALOG_YESNONEUTRAL);
	        args.putString(KEY_TITLE, title);
	        args.putString(KEY_MESSAGE, message);
	        args.putString(KEY_POSITIVE_LABEL, positiveButtonLabel);
	        args.putString(KEY_NEGATIVE_LABEL, negativeButtonLabel);
	        args.putString(KEY_NEUTRAL_LABEL, neutralButtonLabel);
	        args.putBoolean(KEY_CANCELABLE, false);
	        dialog.setArguments(args);
	        dialog.positiveClickListener = positiveListener;
	        dialog.negativeClickListener = negativeListener;
	        dialog.neutralClickListener = neutralListener;
	        // The cancel listener is stored even though the dialog is built non-cancelable;
	        // onCancel still forwards to it if the dialog is cancelled programmatically.
	        dialog.onCancelListener = cancelListener;
	        return dialog;
        }
        

        

        /**
         * A progress dialog. It can be cancelled only when a cancel listener
         * is given.
         */
        public static DialogFragment createProgressDialog(String title, String message, 
                                                          boolean indeterminateProgress,
                                                          DialogInterface.OnCancelListener caller) {
            
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_PROGRESS);
            // Empty strings are left out of the Bundle, so they read back as null and
            // onCreateDialog skips them again.
            if (!TextUtils.isEmpty(title)) {
                args.putString(KEY_TITLE, title);
            }
            if (!TextUtils.isEmpty(message)) {
                args.putString(KEY_MESSAGE, message);
            }
            args.putBoolean(KEY_INDETERMINATED_PROGRESS, indeterminateProgress);
            // Cancelable only when a cancel handler is given
            args.putBoolean(KEY_CANCELABLE, (caller != null));
            dialog.setArguments(args);
            dialog.onCancelListener = caller;
            return dialog;
        }

        /**
         * A raw dialog displays arbitrary subviews in the title and the body, but
         * master view will be a DialogFragment.
         */
        public static DialogFragment createRawDialog(RawDialogViewsFactory viewsFactory,
                                             DialogInterface.OnCancelListener caller) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_RAW);
            // Cancelable only when a cancel handler is given
            args.putBoolean(KEY_CANCELABLE, (caller != null));
            dialog.setArguments(args);
            dialog.viewsFactory = viewsFactory;
            dialog.onCancelListener = caller;
            return dialog;
        }
        
        /**
         * Unlike the other factories, the EditText goes into a static field rather than the Bundle
         * or an instance field.
         */
        public static DialogFragment createTwoQuestionWithInputDialog(String title, RawDialogViewsFactory viewsFactory,
                                             DialogInterface.OnCancelListener caller, EditText editText) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, DIALOG_EDITTEXT);
            // Cancelable only when a cancel handler is given
            args.putBoolean(KEY_CANCELABLE, (caller != null));
            // Replaces the EditText for every existing instance too, not just the one being built
            // here.
            AlertDialogFragment.editText = editText;
            args.putString(KEY_TITLE, title);
            dialog.setArguments(args);
            dialog.viewsFactory = viewsFactory;
            dialog.onCancelListener = caller;
            return dialog;
        }
    }

    /**
     * Arguments and fields are filled in afterwards by the Factory methods.
     */
    static AlertDialogFragment newInstance() {
        AlertDialogFragment d = new AlertDialogFragment();
        return d;
    }

    /**
     * The framework needs a public no-argument constructor to re-instantiate the fragment.
     */
    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the listener and factory fields, across configuration
        // changes; onDestroyView checks this flag.
        setRetainInstance(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the superclass handling and fires for any dialog type whose cancel listener
        // was set.
        if(onCancelListener != null) onCancelListener.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = null;
        // Needs arguments set by a Factory method; an instance made only through the constructor
        // has null arguments and fails here.
        int type = getArguments().getInt(KEY_TYPE);
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        boolean cancelable = getArguments().getBoolean(KEY_CANCELABLE);
        // Only the progress case uses this flag; for the other types it is never written and reads
        // false.
        boolean indeterminateProgress = getArguments().getBoolean(KEY_INDETERMINATED_PROGRESS);

        switch (type) {
            // Shows the factory's body view together with the title and message, plus a single
            // neutral button that uses neutralClickListener when one is given.
            case DIALOG_INFO:
            {
                String neutralButtonLabel = getArguments().getString(KEY_NEUTRAL_LABEL);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                // viewsFactory is dereferenced without a check, so an info dialog must be built
                // with a non-null factory.
                b.setView(viewsFactory.createBodyView(getActivity()));
                // Title and message are still applied alongside the custom view, so all three
                // appear.
                b.setTitle(title);
                b.setMessage(message);
                b.setNeutralButton(neutralButtonLabel, neutralClickListener);
                b.setCancelable(cancelable);
                dialog = b.create();
                break;
            }

            case DIALOG_YESNO:
            {
                String positiveButtonLabel = getArguments().getString(KEY_POSITIVE_LABEL);
                String negativeButtonLabel = getArguments().getString(KEY_NEGATIVE_LABEL);

                // The title comes from viewsFactory when one is set, otherwise from the stored
                // title string; a null click listener still shows the
                // button, which just dismisses.
                dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setCustomTitle(viewsFactory != null ? viewsFactory.createTitleView(getActivity()) : null)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveButtonLabel,positiveClickListener)
                .setNegativeButton(negativeButtonLabel,negativeClickListener)
                .create();
                break;
            }

            // The title and message are skipped when empty, matching what the Factory stored; for
            // example, a null title leaves the dialog without a title bar text.
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                if (!TextUtils.isEmpty(title)) {
                    progressDialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    progressDialog.setMessage(message);
                }
                progressDialog.setIndeterminate(indeterminateProgress);
                progressDialog.setCancelable(cancelable);
                // Usually null, since no factory assigns onDismissListener.
                progressDialog.setOnDismissListener(onDismissListener);

                // The progress dialog can have a cancel handler.
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            }

            // Both the title and body come from viewsFactory, which must be non-null here because
            // it is dereferenced without a check.
            case DIALOG_RAW:
            {
                dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(viewsFactory.createTitleView(getActivity()))
                .setView(viewsFactory.createBodyView(getActivity()))
                .setCancelable(cancelable)
                .setOnCancelListener(onCancelListener)
                .create();
                break;
            }
            
            // Without a viewsFactory, this builds a bare dialog with no title or body; the stored
            // title string is not applied in this case.
            case DIALOG_EDITTEXT:
            {
            	AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
				if(viewsFactory != null) {
					bld.setCustomTitle(viewsFactory.createTitleView(getActivity()))
					   .setView(viewsFactory.createBodyView(getActivity(), editText));
				}
				dialog = bld.setCancelable(cancelable)
		            .setOnCancelListener(onCancelListener)
		            .create();
				// Kept so that onPause can dismiss this dialog instead of letting it be retained
				// like the others.
				unrecoverableDlg = dialog;
				break;
            }
            // Three buttons, each wired to its own listener, with label and listener pairs read
            // exactly like the yes/no case.
            case DIALOG_YESNONEUTRAL:
            	String positiveButtonLabeln = getArguments().getString(KEY_POSITIVE_LABEL);
                String negativeButtonLabeln = getArguments().getString(KEY_NEGATIVE_LABEL);
                String neutralButtonLabeln = getArguments().getString(KEY_NEUTRAL_LABEL);

                AlertDialog mBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setOnCancelListener(onCancelListener)
                .setPositiveButton(positiveButtonLabeln,positiveClickListener)
                .setNegativeButton(negativeButtonLabeln,negativeClickListener)
                .setNeutralButton(neutralButtonLabeln, neutralClickListener)
                .create();
                dialog = mBuilder;
                break;
            default:
                // Unknown dialog type, no dialog is created
                break;
        }
        // attachPainter ignores null, so an unknown type simply returns a null dialog.
        attachPainter(dialog);
        return dialog;
    }

	/**
	 * On every pause, the edit-text dialog is dismissed if it is showing, and the reference is
	 * dropped so later pauses do nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (unrecoverableDlg != null && unrecoverableDlg.isShowing()) {
			unrecoverableDlg.dismiss();
			unrecoverableDlg = null;
		}

	}


    /**
     * Replaces any on-show listener already set on the dialog, since a Dialog holds only one.
     */
    public static void attachPainter(Dialog dialog) {
        if (dialog != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    repaintDivider(dialog);
                }
            });
        }
    }

    /**
     * Any exception thrown while finding or tinting the views is caught and logged, so the dialog
     * keeps its default look rather than failing to show.
     */
    private static void repaintDivider(DialogInterface alert) {
        try {
            View dialogTitleView = findTitleView(alert);
            if (dialogTitleView != null) {
                // The root view is the top of the whole dialog window, so tinting covers every
                // part of the dialog, not only the title area.
                View parent = dialogTitleView.getRootView();
                if (parent instanceof ViewGroup) {
                    tintViews((ViewGroup) parent);
                }
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to repaint the divider of the alert dialog, keeping as it is");
        }
    }

    /**
     * We use reflection to access the internal structures and try to
     * obtain the title view.
     */
    private static View findTitleView(DialogInterface alert) {
        View dialogTitle = null;
        try {
            Log.debug(TAG_LOG, "trying to set color");
            Class c = alert.getClass();
            Field[] fields = c.getDeclaredFields();
            Log.debug(TAG_LOG, "trying to get mAlert field");
            Field mAlert = c.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object alertController = mAlert.get(alert);
            c = alertController.getClass();
            Log.debug(TAG_LOG, "got alert controller class, exploring fields");
            Field[] f = c.getDeclaredFields();
            Log.debug(TAG_LOG, "got "+f.length+" fields");
            StringBuffer sb = new StringBuffer();
            Field mTitleView = c.getDeclaredField("mTitleView");
            mTitleView.setAccessible(true);
            dialogTitle = (View) mTitleView.get(alertController);
            // Dialogs built with setCustomTitle may leave the plain title view null, so the custom
            // title field is tried next.
            if (dialogTitle == null ) {
                Log.debug(TAG_LOG, "dialogtitleview is null, trying with custom title");
                Field mCustomTitle = c.getDeclaredField("mCustomTitleView");
                mCustomTitle.setAccessible(true);
                // A custom title that is not a LinearLayout throws ClassCastException here, which
                // the catch turns into a null result.
                dialogTitle = (LinearLayout) mCustomTitle.get(alertController);
            }
        } catch (Exception e) {
            Log.debug(TAG_LOG, "unable to find the title view, returning null "+e);
        }
        return dialogTitle;
    }

    private static void lookForDividerAndChangeColor(View parent) {
        View divider = parent.findViewById(R.id.abs__titleDivider);
        if (divider != null) {
            Log.debug(TAG_LOG, "found the titledivider view in parent "+parent.getClass().getCanonicalName());
            int acolor = parent.getResources().getColor(com.gallavio.androidsync.R.color.red);
            divider.setBackgroundColor(acolor);
        } else {
            Log.debug(TAG_LOG, "unable to find the titledivider view in parent "+parent.getClass().getCanonicalName());
        }
    }

    /**
     * A depth-first walk: each ViewGroup child is recursed into first, then any child whose exact
     * class is android.view.View gets the accent background; subclasses such as TextView fail the
     * name check and are left alone.
     */
    private static void tintViews(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                tintViews((ViewGroup) v);
            }
            if (v.getClass().getCanonicalName().equals("android.view.View")) {
                Log.debug(TAG_LOG, "child "+i+" is the one that should be tinted, and has id "+v.getId());
                // The colour is looked up again for each match, using the resources of the parent
                // being walked.
                int c = parent.getResources().getColor(com.gallavio.androidsync.R.color.accent);
                v.setBackgroundColor(c);
            }
        }
    }

    /**
     * Must run before super.onDestroyView(), which dismisses the dialog; clearing the listener
     * afterwards would let the dismiss callback fire during rotation.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }
}
