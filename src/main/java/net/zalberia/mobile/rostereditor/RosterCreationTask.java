/*
 * Runs the checks for a new roster and creates it behind the loading dialog. doInBackground first
 * validates the roster manager and checks the generated file name. Unless overwriting, it then
 * checks whether a file of that name already exists in the roster directory, and builds the roster
 * data only when none is found. onTaskComplete then does one of three things: it shows the
 * collected errors, asks for overwrite confirmation through OverwriteConfirmListener, or passes
 * the result to the activity's onRosterLoaded.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import app.datafile.FileNames;
import app.datasource.DataSource;
import app.roster.ErrorEntry;
import app.roster.RosterLoader;
import app.roster.RosterManager;
import app.roster.RosterTextUtils;

class RosterCreationTask extends ZalbeRiaActivity.LoadingTask<Void, Void, Void>
{
  RosterLoader rosterResult;
  final ZalbeRiaActivity activity;
  final RosterManager        rosterManager;
  final boolean              overwriteExisting;
  private boolean            rosterExists;


  RosterCreationTask( ZalbeRiaActivity activity,
                      ZalbeRiaActivity.LoadingDialogFragment fragment,
                      RosterManager rosterManager,
                      boolean overwrite )
  {
    super(fragment);
    this.activity   = activity;
    this.rosterManager    = rosterManager;
    overwriteExisting = overwrite;
  }


  @Override
  protected void onTaskComplete()
  {
    // On failure the errors are shown, and neither the prompt nor onRosterLoaded runs.
    if( showErrorIfFailed() ) return;

    if( rosterExists )
    {
      // A finishing activity gets no prompt, so in that case nothing is created.
      if( activity.isFinishing() ) return;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("A roster already exists with that name. Do you want to replace it?");
      builder.setPositiveButton("Yes", new OverwriteConfirmListener(this));
      builder.setNegativeButton("No", null);
      builder.show();
    }
    else
    {
      activity.onRosterLoaded(rosterResult);
    }
  }


  @Override
  protected Void doInBackground( Void... params )
  {
    rosterExists = false;

    ErrorEntry state = rosterManager.validate();
    if( state != null )
    {
      setFailed(true);
      getErrors().add(state);
      return null;
    }

    // Check the roster file name
    String rosterFile   = FileNames.rosterFileName(rosterManager.getRoster(), true);
    if( RosterTextUtils.isEmpty(rosterFile) )
    {
      setFailed(true);
      getErrors().add(new ErrorEntry("The roster name is not valid."));
      return null;
    }

    // Create it
    if( overwriteExisting )
    {
      // With overwrite set, the existence check is skipped and the data is built directly.
      rosterResult = activity.createRosterData(rosterManager);
      return null;
    }

    try
    {
      DataSource dataSource   = activity.getDataSource();
      String     rosterDir    = dataSource.getRosterDir();

      boolean exists = dataSource.fileExists(FilenameUtils.concat(rosterDir, rosterFile));
      if( exists )
      {
        // rosterResult stays null here; onTaskComplete asks the user before retrying with
        // overwrite.
        rosterExists = true;
        return null;
      }
    }
    catch( IOException e )
    {
      activity.getZalbeRiaApplication().logError(e);
      setFailed(true);
      getErrors().add(new ErrorEntry(e));
      return null;
    }

    // Create it
    rosterResult = activity.createRosterData(rosterManager);
    return null;
  }
}
