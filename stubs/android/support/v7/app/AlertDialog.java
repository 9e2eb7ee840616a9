// Stand-in for the support library's AlertDialog and its Builder (under its obfuscated method
// names), building a framework AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
	protected AlertDialog(Context context)
	{
		super(context);
	}

	public static class Builder
	{
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		/** Sets the title. */
		public Builder a(int titleId)
		{
			title = context.getText(titleId);
			return this;
		}

		/** Sets the content view. */
		public Builder a(View view)
		{
			this.view = view;
			return this;
		}

		/** Sets the positive button. */
		public Builder a(int textId, DialogInterface.OnClickListener listener)
		{
			positiveText = context.getText(textId);
			positiveListener = listener;
			return this;
		}

		/** Sets the negative button. */
		public Builder b(int textId, DialogInterface.OnClickListener listener)
		{
			negativeText = context.getText(textId);
			negativeListener = listener;
			return this;
		}

		/** Sets the message. */
		public Builder b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		/** Sets the cancel listener. */
		public Builder a(DialogInterface.OnCancelListener listener)
		{
			cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a()
		{
			AlertDialog dialog = new AlertDialog(context);
			dialog.setTitle(title);
			if (message != null)
			{
				dialog.setMessage(message);
			}
			if (view != null)
			{
				dialog.setView(view);
			}
			if (positiveText != null)
			{
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null)
			{
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
