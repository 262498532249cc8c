/*
 * Builds and shows, on the thread that runs it, an alert dialog whose body is the
 * map_scroll_dialog layout: a title, one positive button, one or two text views and a share image.
 * UiUtils.showShareDialog posts it to the UI thread. The fields are set once in the constructor,
 * and ShareClickListener reads them later when the share image is clicked.
 */
package com.torderen.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torderen.GameHost;
import com.torderen.tangram.R;

final class ShareDialogRunnable implements Runnable {
	final GameHost      host;
	final String        title;
	final String        positiveText;
	final DialogInterface.OnClickListener listener;
	final boolean       html;
	final String        message;
	final String        secondMessage;
	final String        shareEvent;

	ShareDialogRunnable(GameHost host, String title, String positiveText, DialogInterface.OnClickListener listener, boolean html, String message, String secondMessage, String shareEvent) {
		this.host          = host;
		this.title         = title;
		this.positiveText  = positiveText;
		this.listener      = listener;
		this.html          = html;
		this.message       = message;
		this.secondMessage = secondMessage;
		this.shareEvent    = shareEvent;
	}

	@Override
	public void run() {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(host.getActivity());
		alertBox.setTitle(title);
		alertBox.setPositiveButton(positiveText, listener);

		LayoutInflater inflater = host.getActivity().getLayoutInflater();

		View layout = inflater.inflate(R.layout.map_scroll_dialog, (ViewGroup) null);

		alertBox.setView(layout);
		AlertDialog dialog = alertBox.create();
		host.showDialog(dialog);
		// These views are fetched through the dialog after host.showDialog, so the lookup relies
		// on the dialog's layout being in place by then.
		TextView view1 = (TextView) dialog.findViewById(R.id.scrollDialogTextView1);
		TextView view2 = (TextView) dialog.findViewById(R.id.scrollDialogTextView2);
		if (html) {
			view1.setText(Html.fromHtml(message));
			// An empty secondMessage hides the second view instead of leaving a blank gap;
			// secondMessage must not be null, because length() is called on it.
			if (secondMessage.length() > 0) {
				view2.setText(Html.fromHtml(secondMessage));
			} else {
				view2.setVisibility(View.GONE);
			}
		} else {
			view1.setText(message);
			if (secondMessage.length() > 0) {
				view2.setText(secondMessage);
			} else {
				view2.setVisibility(View.GONE);
			}
		}
		// Passes this runnable to the listener, so the click handler can read host, title and
		// shareEvent.
		dialog.findViewById(R.id.scrollDialogShareImage).setOnClickListener(new ShareClickListener(this));
		try {
			// Finds the platform title view by its resource name and centres it; if the lookup
			// finds nothing or throws, the title keeps its default alignment.
			TextView textView = (TextView) dialog.findViewById(host.getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
			if (textView != null) textView.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			// Do nothing (there's no need to center the text)
		}
	}
}
