/*
 * Click handler for a data index URL row's delete icon. It shows a yes/no confirmation and, on
 * Yes, hands itself to DeleteUrlConfirmListener, which reads the activity and URL kept in this
 * object's fields.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.view.View;

class DeleteUrlListener implements View.OnClickListener
{
	final RepositoryListAdapter adapter;
	final ManageDataFilesActivity activity;
	final String url;

	DeleteUrlListener(RepositoryListAdapter adapter, ManageDataFilesActivity activity, String url)
	{
		this.adapter = adapter;
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void onClick(View v)
	{
		new AlertDialog.Builder(activity)
			.setMessage("Are you sure you want to delete repository " + url + "?")
			.setPositiveButton("Yes", new DeleteUrlConfirmListener(this))
			.setNegativeButton("No", null)
			.show();
	}
}
