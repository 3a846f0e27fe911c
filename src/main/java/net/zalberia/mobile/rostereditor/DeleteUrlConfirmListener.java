/*
 * Positive-button handler for the delete-URL confirmation. It asks the activity to remove the URL,
 * reading both from the DeleteUrlListener that created it.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class DeleteUrlConfirmListener implements DialogInterface.OnClickListener
{
	final DeleteUrlListener listener;

	DeleteUrlConfirmListener(DeleteUrlListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		listener.activity.removeRepositoryUrlAsync(listener.url);
	}
}
