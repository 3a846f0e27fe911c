/*
 * Positive-button handler for the remove-repository confirmation. It starts asynchronous removal
 * of the repository held by the originating RepositoryMenuListener, through that listener's
 * fragment.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class RemoveConfirmListener implements DialogInterface.OnClickListener
{
	final RepositoryMenuListener menuListener;

	RemoveConfirmListener(RepositoryMenuListener menuListener)
	{
		this.menuListener = menuListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		menuListener.fragment.removeRepositoryAsync(menuListener.repository);
	}
}
