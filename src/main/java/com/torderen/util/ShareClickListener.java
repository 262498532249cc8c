/*
 * When the dialog's share image is clicked, asks the host to share the owner's shareEvent text and
 * logs an analytics event that names the dialog title.
 */
package com.torderen.util;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
	final ShareDialogRunnable owner;

	ShareClickListener(ShareDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.host.shareText(owner.shareEvent);
		AnalyticsManager.logEvent("Clicked Share on Facebook Button (from scroll: " + owner.title + ")");
	}
}
