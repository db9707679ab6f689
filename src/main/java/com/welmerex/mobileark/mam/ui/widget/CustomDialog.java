/*
 * Defines a Dialog subclass with a builder that fills one layout with a title, an optional message
 * or custom view, and up to two buttons. Builder setters only store values and return the builder
 * for chaining. create() inflates the layout, hides buttons that have no text, wires listeners and
 * returns the dialog ready to show. The isPad constructor makes show() give the window a fixed
 * width, but create() uses the theme constructor, so built dialogs keep the theme's sizing.
 */
package com.welmerex.mobileark.mam.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerex.mobiark.mam.ui.util.UiUtil;
import com.welmerex.mobileark.common.util.Utils;

public class CustomDialog extends Dialog {
	private Context mContext;
	/**
	 * Set only through the boolean constructor and read by show().
	 */
	private boolean isPad=false;

	/**
	 * Takes a style resource id; create() passes the custom_dialog style, and isPad stays false.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public CustomDialog(Context context,boolean isPad) {
		super(context);
		this.mContext = context;
		this.isPad  = isPad;
	}
	@Override
	public void show() {
		// Window attributes are changed before super.show(), so the window appears centered at
		// 400dp, converted to pixels for the screen density.
		if(isPad){
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = UiUtil.dip2px(mContext, 400);
			lp.gravity = Gravity.CENTER;
			window.setAttributes(lp);
		}
		super.show();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		/**
		 * Applied to the message TextView; it stays LEFT unless setMessageTxtGravity is called.
		 */
		private int msgGravity = Gravity.LEFT;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		public EditText editText;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Takes a Gravity constant such as Gravity.CENTER and returns the builder for chaining.
		 */
		public Builder setMessageTxtGravity(int gravity){
			msgGravity = gravity;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog. If a message is set, the
		 * contentView is not added to the Dialog...
		 */
		public Builder setContentView(View v) {
			// In create() this view replaces every child of the content container.
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 */
		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		@SuppressLint("InflateParams")
		public CustomDialog create() {
			// Each call builds a new dialog and layout from the builder's current values, so one
			// builder can create several dialogs.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context,
					Utils.getResourcesIdentifier(context,
							"R.style.custom_dialog"));
			// Touches outside do not cancel, so a button listener or the back key has to close the
			// dialog.
			dialog.setCanceledOnTouchOutside(false);
			View layout = inflater.inflate(Utils.getResourcesIdentifier(
					context, "R.layout.mam_dialog_layout"), null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// hide the dialog icon
			((ImageView) layout.findViewById(Utils.getResourcesIdentifier(
					context, "R.id.icon"))).setVisibility(View.GONE);
			// set the dialog title
			((TextView) layout.findViewById(Utils.getResourcesIdentifier(
					context, "R.id.title"))).setText(title);
			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(Utils.getResourcesIdentifier(
						context, "R.id.positiveButton")))
						.setText(positiveButtonText);
				// If the text is set without a listener, the button stays visible but does
				// nothing. With a listener, it gets the dialog and BUTTON_POSITIVE, and nothing
				// here dismisses the dialog, so the listener must.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(Utils.getResourcesIdentifier(
							context, "R.id.positiveButton")))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveButtonClickListener.onClick(dialog,
											Dialog.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(
						Utils.getResourcesIdentifier(context,
								"R.id.positiveButton")).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(Utils.getResourcesIdentifier(
						context, "R.id.negativeButton")))
						.setText(negativeButtonText);
				// The same rule as the positive button, passing BUTTON_NEGATIVE.
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(Utils.getResourcesIdentifier(
							context, "R.id.negativeButton")))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeButtonClickListener.onClick(dialog,
											Dialog.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(
						Utils.getResourcesIdentifier(context,
								"R.id.negativeButton")).setVisibility(
						View.GONE);
			}
			// set the content message
			if (message != null) {
				// The message wins over contentView when both are set; the scrolling movement
				// method lets long text scroll inside the TextView.
				TextView mstTxt = (TextView) layout
						.findViewById(Utils.getResourcesIdentifier(context,
								"R.id.message"));
				mstTxt.setMovementMethod(ScrollingMovementMethod
						.getInstance());
				mstTxt.setText(message);
				mstTxt.setGravity(msgGravity);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout
						.findViewById(Utils.getResourcesIdentifier(context,
								"R.id.content"))).removeAllViews();
				((LinearLayout) layout
						.findViewById(Utils.getResourcesIdentifier(context,
								"R.id.content"))).addView(contentView,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// The dialog is returned unshown; callers call show(), which applies the pad width
			// only to dialogs made with the isPad constructor.
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
