/*
 * Base activity that runs roster loading, roster creation, data downloads and sharing, and manages
 * ads, sign-in and permissions for the screens that extend it. Long work goes through a
 * LoadingDialogFragment that holds a LoadingTask. Showing the fragment starts the task in onStart,
 * onPostExecute dismisses the dialog, and that dismissal calls onTaskComplete once on the UI
 * thread. A fullscreen ad may run alongside the task; while it shows, completion waits for the ad
 * to be dismissed. Roster loads prepare a RosterLoader, fill its game system and catalogues on a
 * thread pool, and hand it to the application's roster manager; onRosterLoaded then picks the next
 * screen.
 */
package net.zalberia.mobile.rostereditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.zalberia.engine.constants.RenderConstants.OutputFormatOptions;
import net.zalberia.engine.constants.RenderConstants.RosterRenderPreset;
import net.zalberia.model.account.SignedUserAccount;
import net.zalberia.model.account.SupporterPass;
import net.zalberia.model.config.Repository;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.render.RenderSettings;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import app.catalogue.RosterEngine;
import app.datafile.DataFileIo;
import app.datafile.FileNames;
import app.datafile.SupporterPassFilter;
import app.datafile.TemplateRenderer;
import app.datasource.DataSource;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterLoader;
import app.roster.RosterManager;
import app.roster.RosterTextUtils;

import actions.ListItemAction;

import util.AppUtils;
import util.SupporterPassUtils;

import permission.PermissionHelper;

import app.settings2.AccountInfo;
import app.settings2.AppConstants;
import app.settings2.Platform;

public class ZalbeRiaActivity extends AppCompatActivity implements PurchasesUpdatedListener
{
  /**
   * Set in onStop and cleared in onResumeFragments; fragment transactions and back-stack pops are
   * skipped while it is true.
   */
  private boolean              activityStopped          = false;
  /**
   * True from a permission request until onRequestPermissionsResult settles it; callers read it
   * through isHandlingPermission.
   */
  private boolean              permissionPending        = false;
  /**
   * Guards handleFileChanged so that repeated change events open only one prompt; it is cleared by
   * "No", by cancelling the prompt, by the non-roster branch, or when the reload task completes.
   */
  private boolean              fileChangeDialogShowing  = false;
  /**
   * Built in onCreate only when Play services are available; otherwise it stays null and
   * getGoogleApiClient throws before returning it.
   */
  private GoogleApiClient      googleApiClient          = null;
  /**
   * Also created only when Play services are available, so it is null on devices without them.
   */
  private SupporterPassUtils   supporterPassUtils;

  /**
   * The loaded interstitial, set by the load callback and dropped by clearFullscreenAd.
   */
  private InterstitialAd       interstitialAd;
  /**
   * True from the ad's shown callback until clearFullscreenAd. While it is true, the loading
   * dialog's dismissal does not complete its task and isLoading reports true.
   */
  private boolean              fullscreenAdShowing;


  /**
   * Non-cancelable progress dialog that owns one LoadingTask. It starts the task when first
   * started and triggers the task's completion when dismissed. The instance is retained, so the
   * task reference survives activity recreation.
   */
  public static class LoadingDialogFragment extends DialogFragment
  {
    /**
     * Set through setTask before show. Cleared in onDestroy, after which onResume treats the task
     * as finished and dismisses the dialog.
     */
    private LoadingTask<Void, ?, ?> task;
    /**
     * Cached copy of the argument, refreshed each time shouldShowFullscreenAd runs.
     */
    private boolean                 fullscreenAdRequested;


    public static LoadingDialogFragment newInstance( String message )
    {
      return newInstance(message, false);
    }


    /**
     * The message and the ad flag go into the arguments, so a recreated fragment can read them
     * back in onCreateDialog and onStart.
     */
    public static LoadingDialogFragment newInstance( String message, boolean showFullscreenAd )
    {
      LoadingDialogFragment fragment = new LoadingDialogFragment();
      // Not cancelable, so the user cannot dismiss the dialog, and with it complete the task,
      // before the work is done.
      fragment.setCancelable(false);
      fragment.setShowsDialog(true);

      Bundle bundle = new Bundle();
      bundle.putString("loading-message", message);
      bundle.putBoolean("show-fullscreen-ad", showFullscreenAd);
      fragment.setArguments(bundle);

      return fragment;
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
      super.onCreate(savedInstanceState);
      // Retaining the instance keeps the task field across configuration changes; the task object
      // cannot travel in the arguments bundle.
      setRetainInstance(true);
    }


    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
      // The base dialog is built and discarded; an indeterminate ProgressDialog with the stored
      // message is shown instead.
      super.onCreateDialog(savedInstanceState);
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getArguments().getString("loading-message"));
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      return dialog;
    }


    @Override
    public void onDestroy()
    {
      super.onDestroy();
      // Dropping the task means a later onDismiss finds nothing to complete, and onResume
      // dismisses a dialog whose task is gone.
      task = null;
    }


    @Override
    public void onDestroyView()
    {
      // For a retained dialog, clearing the dismiss message stops the view teardown during
      // recreation from reaching onDismiss. Otherwise onDismiss would complete the task before it
      // finished.
      if( getDialog() != null && getRetainInstance() )
      {
        getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
    }


    @Override
    public void onDismiss( final DialogInterface dialog )
    {
      super.onDismiss(dialog);
      Log.d("BS_NAV", "++ LoadingDialog dismissed");

      // getActivity can be null once detached; the else branch then runs and the task is not
      // completed here.
      final ZalbeRiaActivity activity = getZalbeRiaActivity();
      if( activity != null && !activity.isFullscreenAdShowing() )
      {
        Log.d("BS_NAV", "++ LoadingDialog no fullscreen ad showing - calling task.onDismiss()");
        // completeOnce keeps onTaskComplete to a single run, even when the fullscreen ad's
        // dismissal callback also reaches it.
        if( task != null ) task.completeOnce();
      }
      else
      {
        Log.d("BS_NAV", "++ LoadingDialog fullscreen ad showing");
      }
    }


    @Override
    public void onResume()
    {
      super.onResume();
      Log.d("BS_NAV", "++ LoadingDialog resumed");

      // Covers a task that finished while the dialog was not resumed: the dismissal that
      // onPostExecute skipped happens here, and that dismissal in turn completes the task.
      if( task == null || task.isFinished() )
      {
        Log.d("BS_NAV", "++ LoadingDialog task is finished - dismissing");
        dismissAllowingStateLoss();
      }
    }


    @Override
    public void onStart()
    {
      super.onStart();
      // Acts only on the first start. Later starts, such as after rotation, find the task already
      // started; an AsyncTask cannot be executed twice.
      if( task != null && !task.isStarted() )
      {
        // Keeps the screen on while the dialog shows, so the device does not sleep during the
        // work.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if( shouldShowFullscreenAd() )
        {
          ZalbeRiaActivity activity = getZalbeRiaActivity();
          // showFullscreenAd both loads the ad and starts the task, so the work runs while the ad
          // loads.
          activity.showFullscreenAd(task);
        }
        else
        {
          task.execute();
        }
      }
    }


    @Override
    public void show( FragmentManager fm, String tag )
    {
      // Commits with state loss allowed, so a show after the activity saved its state does not
      // throw. If the transaction still throws IllegalStateException, it is logged, the fragment
      // is not added, and its task never starts.
      try
      {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
      }
      catch( IllegalStateException e )
      {
        Log.e("IllegalStateException", "Exception", e);
      }
    }


    public void setTask( LoadingTask<Void, ?, ?> task )
    {
      this.task = task;
    }


    private boolean shouldShowFullscreenAd()
    {
      ZalbeRiaActivity activity = getZalbeRiaActivity();
      // Read from the arguments on every call. The ad is shown only when it was requested, no
      // valid supporter pass is held, ads are enabled, and the fullscreen ad action is not yet
      // recorded as shown.
      fullscreenAdRequested = getArguments().getBoolean("show-fullscreen-ad");

      if( !fullscreenAdRequested ) return false;
      if( activity.hasValidSupporterPass() ) return false;
      if( !AppUtils.isAdsEnabled(activity) ) return false;

      boolean adEverShown = AppUtils.wasActionShown(ListItemAction.FULLSCREEN_AD);
      return !adEverShown;
    }


    public ZalbeRiaActivity getZalbeRiaActivity()
    {
      return (ZalbeRiaActivity) getActivity();
    }


    public ZalbeRiaApplication getZalbeRiaApplication()
    {
      return ZalbeRiaApplication.getZalbeRiaApplication();
    }


    /**
     * Running means started and not yet finished; isLoading uses this to tell whether work is in
     * progress.
     */
    public boolean isRunning()
    {
      if( task == null ) return false;
      if( task.isFinished() ) return false;
      return task.isStarted();
    }
  }


  // Background work shown behind a LoadingDialogFragment; onTaskComplete runs once the dialog is dismissed
  public static abstract class LoadingTask<T extends Void, U, V> extends AsyncTask<T, U, V>
  {
    /**
     * The dialog that shows this task. It is dismissed after the work, and it supplies the current
     * activity for error dialogs and the application for memory errors.
     */
    private final LoadingDialogFragment fragment;
    /**
     * Set in onPreExecute on the UI thread; LoadingDialogFragment.onStart checks it to avoid a
     * second execute.
     */
    private boolean                     started      = false;
    /**
     * Set in onPostExecute. A finished task lets the dialog dismiss itself on resume, and lets the
     * fullscreen ad's dismissal complete it.
     */
    private boolean                     finished     = false;
    /**
     * Set by subclasses from doInBackground and read on the UI thread by showErrorIfFailed.
     */
    private boolean                     failed       = false;
    /**
     * Guard for completeOnce, so onTaskComplete runs at most once per task.
     */
    private boolean                     completed    = false;
    /**
     * Filled by doInBackground and shown together by showErrorIfFailed.
     */
    private List<ErrorEntry>            errors       = new ArrayList<>();
    private V                           result;
    /**
     * An OutOfMemoryError caught in doInBackground, passed to the application by
     * handleMemoryError.
     */
    private OutOfMemoryError            memoryError;


    public LoadingTask( LoadingDialogFragment fragment )
    {
      this.fragment = fragment;
    }


    /**
     * Runs on the UI thread after the loading dialog or the fullscreen ad is dismissed, at most
     * once.
     */
    protected abstract void onTaskComplete();


    private void completeOnce()
    {
      if( completed ) return;
      completed = true;
      onTaskComplete();
    }


    public List<ErrorEntry> getErrors()
    {
      return errors;
    }


    /**
     * Returns true only when an error dialog was actually shown. If the task did not fail, or no
     * live activity can host the dialog, it returns false and the caller carries on.
     */
    protected boolean showErrorIfFailed()
    {
      if( !hasFailed() ) return false;
      Activity activity = fragment.getZalbeRiaActivity();
      // The activity is taken from the fragment, so after recreation the dialog goes to the
      // current instance.
      if( activity == null || activity.isFinishing() ) return false;

      new AlertDialog.Builder(activity)
        .setMessage(RosterTextUtils.appendNumberedList("Error", getErrors()))
        .setPositiveButton("OK", null).show();

      return true;
    }


    /**
     * Returns true after passing the stored error to the application, so callers check it before
     * the ordinary error list.
     */
    protected boolean handleMemoryError()
    {
      if( memoryError == null ) return false;
      fragment.getZalbeRiaApplication().handleOutOfMemoryError(memoryError, false);
      return true;
    }


    public boolean hasFailed()
    {
      return failed;
    }


    public boolean isFinished()
    {
      return finished;
    }


    public boolean isStarted()
    {
      return started;
    }


    public void setFailed( boolean failed )
    {
      this.failed = failed;
    }


    public void setMemoryError( OutOfMemoryError memoryError )
    {
      this.memoryError = memoryError;
    }


    /**
     * Final so that subclasses keep the dismissal step that leads to onTaskComplete. The returned
     * value is stored, but completion is driven by the dialog, not by this callback.
     */
    @Override
    protected final void onPostExecute( V result )
    {
      super.onPostExecute(result);
      Log.d("BS_LOG", "++ LoadingAsyncTask onPostExecute");

      finished     = true;
      this.result = result;

      // A fragment that is not resumed is not dismissed here; LoadingDialogFragment.onResume sees
      // the finished flag and dismisses it then.
      if( fragment.isResumed() )
      {
        Log.d("BS_LOG", "++ LoadingAsyncTask LoadingDialog is resumed - dismissing");
        fragment.dismissAllowingStateLoss();
      }
      else
      {
        Log.d("BS_LOG", "++ LoadingAsyncTask: LoadingDialog is not resumed");
      }
    }


    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      Log.d("BS_LOG", "++ LoadingAsyncTask onPreExecute");
      // Set before doInBackground runs, so a restart of the fragment during the work does not
      // execute the task again.
      started = true;
    }
  }


  /**
   * Runs on a pool thread from loadAllData and reloads one catalogue. A linked catalogue goes into
   * the force's linked map under its id; a main catalogue is stored for the force along with that
   * catalogue's favourite selections. Writes to the shared maps are made under the rosterResult
   * lock because several catalogues load at once.
   */
  private void loadCatalogue( DataSource dataSource, RosterLoader rosterResult, Catalogue catalogue,
                              Force   force,      boolean        isLinked )
  {
    // Once any error is recorded, tasks that have not started yet do nothing, so one failed file
    // stops the remaining reloads.
    if( rosterResult.hasErrors() ) return;

    try
    {
      catalogue = dataSource.reloadCatalogue(catalogue);

      if( isLinked )
      {
        synchronized( rosterResult )
        {
          // Relies on the force's linked map already existing; loadAllData read the same map to
          // create this task.
          Map<String, Catalogue> linkedCatalogues = rosterResult.getLinkedCatalogues().get(force);
          linkedCatalogues.put(catalogue.getId(), catalogue);
        }
      }
      else
      {
        List<Selection> selections = dataSource.getRepositoryConfig().getFavouriteSelections(catalogue);
        synchronized( rosterResult )
        {
          rosterResult.getCatalogues().put(force, catalogue);
          rosterResult.getSelections().put(force, selections);
        }
      }
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);

      synchronized( rosterResult )
      {
        rosterResult.getErrors().add(new ErrorEntry(force, e));
      }
    }
    catch( OutOfMemoryError e )
    {
      // onRosterLoaded checks this stored error before any other outcome and hands it to the
      // application.
      rosterResult.setOutOfMemoryError(e);
    }
  }


  /**
   * Reloads the game system and all catalogues of an edit load in parallel and records every
   * outcome in rosterResult.
   */
  private void loadAllData( final DataSource dataSource, final RosterLoader rosterResult )
  {
    if( rosterResult.hasErrors() ) return;
    ElapsedTimer timer = new ElapsedTimer();
    // Only a loaded, non-view-only result needs its files reloaded; view loads and failed
    // preparations skip the pool and only log the time.
    boolean      loadGameSystem = !rosterResult.isRosterOnly() && rosterResult.isLoaded();

    if( loadGameSystem )
    {
      List<Callable<Void>> tasks = new ArrayList<>();
      tasks.add(new Callable<Void>()
      {
        @Override
        public Void call()
        {
          loadGameSystem(dataSource, rosterResult);
          return null;
        }
      });

      // One task per force for its main catalogue, plus one per linked catalogue. For example, two
      // forces with one linked catalogue each give 1 + 2 + 2 = 5 tasks, counting the game system
      // task.
      for( Force force : RosterManager.flattenForces(rosterResult.getRoster()) )
      {
        Catalogue catalogue = rosterResult.getCatalogues().get(force);

        tasks.add(new Callable<Void>()
        {
          @Override
          public Void call()
          {
            loadCatalogue(dataSource, rosterResult, catalogue, force, false);
            return null;
          }
        });


        final Map<String, Catalogue> linkedCatalogues = rosterResult.getLinkedCatalogues().get(force);
        for( final Catalogue linkedCatalogue : linkedCatalogues.values() )
        {
          tasks.add(new Callable<Void>()
          {
            @Override
            public Void call()
            {
              loadCatalogue(dataSource, rosterResult, linkedCatalogue, force, true);
              return null;
            }
          });
        }
      }

      // The pool size comes from AppUtils.getThreadCount for this task list.
      int                    threadCount = AppUtils.getThreadCount(getZalbeRiaApplication(), tasks);
      ExecutorService        service     = Executors.newFixedThreadPool(threadCount);
      try
      {
        // invokeAll blocks this background thread until every task has run. Each task writes its
        // own errors into rosterResult, so the returned futures are not inspected.
        service.invokeAll(tasks);
      }
      catch( InterruptedException e )
      {
        getZalbeRiaApplication().logError(e);
        rosterResult.getErrors().add(new ErrorEntry(service, e));
        return;
      }
      finally
      {
        // Runs on both the normal and the interrupted path, so the pool's threads are released
        // either way.
        service.shutdown();
      }
    }

    Log.d("BS_TIME", "++ Load data files: " + timer.getElapsedTime());
  }


  /**
   * Reloads the game system from its file path and stores it on the loader; failures are recorded
   * like catalogue failures.
   */
  private void loadGameSystem( DataSource dataSource, RosterLoader rosterResult )
  {
    if( rosterResult.hasErrors() ) return;
    GameSystem gameSystem = rosterResult.getGameSystem();

    try
    {
      // The loader's game system is replaced by the one read from disk. If the read fails, the
      // error entry names the earlier object instead.
      gameSystem = dataSource.loadGameSystem(gameSystem.getFilePath());
      rosterResult.setGameSystem(gameSystem);
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);

      synchronized( rosterResult )
      {
        rosterResult.getErrors().add(new ErrorEntry(gameSystem, e));
      }
    }
    catch( OutOfMemoryError e )
    {
      rosterResult.setOutOfMemoryError(e);
    }
  }


  /**
   * Builds a RosterLoader for an existing roster on the background thread. A loaded result is set
   * for editing; anything else is set for viewing. Both setters return early when errors were
   * recorded.
   */
  private RosterLoader loadRosterData( Roster roster )
  {
    Log.d("BS_TIME", "++++++++++++++++++++");
    Log.d("BS_TIME", "+++ Load Roster +++");
    ElapsedTimer timer      = new ElapsedTimer();

    getZalbeRiaApplication().clearRoster();
    DataSource   dataSource   = getDataSource();
    RosterLoader rosterResult = prepareRoster(dataSource, roster, false);

    loadAllData(dataSource, rosterResult);

    // prepareRoster leaves the result unloaded when, for example, the game system is missing; the
    // roster is then still set for viewing.
    boolean isEdit = rosterResult.isLoaded();
    if( isEdit )
    {
      setRosterForEdit(rosterResult, true);
    }
    else
    {
      setRosterForView(rosterResult);
    }

    Log.d("BS_TIME", "++ Total: " + timer.getElapsedTime());
    Log.d("BS_TIME", "++++++++++++++++++++");

    return rosterResult;
  }


  /**
   * Package-private for RosterCreationTask, which calls it from doInBackground. It prepares the
   * loader from the RosterManager's roster, loads its files, and sets it for editing as a new
   * roster.
   */
  final RosterLoader createRosterData(RosterManager rosterManager)
  {
    Log.d("BS_TIME", "++++++++++++++++++");
    Log.d("BS_TIME", "+++ New Roster +++");
    ElapsedTimer timer = new ElapsedTimer();

    getZalbeRiaApplication().clearRoster();
    DataSource   dataSource   = getDataSource();
    RosterLoader rosterResult = prepareNewRoster(rosterManager);

    loadAllData(dataSource, rosterResult);
    // A new roster that cannot be fully loaded is treated as an error; no view fallback is
    // offered. onRosterLoaded then shows the error dialog, because the result has errors and is
    // not loaded.
    if( rosterResult.isLoaded() )
    {
      setRosterForEdit(rosterResult, false);
    }
    else
    {
      rosterResult.getErrors().add(new ErrorEntry("Could not find all required data files."));
    }

    Log.d("BS_TIME", "++ Total: " + timer.getElapsedTime());
    Log.d("BS_TIME", "++++++++++++++++++");

    return rosterResult;
  }


  /**
   * Loads a roster for viewing only; used by viewRosterFileAsync.
   */
  private RosterLoader viewRosterData( Roster roster )
  {
    Log.d("BS_TIME", "++++++++++++++++++++");
    Log.d("BS_TIME", "+++ View Roster +++");
    ElapsedTimer timer = new ElapsedTimer();

    getZalbeRiaApplication().clearRoster();
    DataSource   dataSource   = getDataSource();
    // With view set, the loader is marked roster-only, so loadAllData reads no data files and
    // onRosterLoaded opens the view screen.
    RosterLoader rosterResult = prepareRoster(dataSource, roster, true);

    loadAllData(dataSource, rosterResult);
    setRosterForView(rosterResult);

    Log.d("BS_TIME", "++ Total: " + timer.getElapsedTime());
    Log.d("BS_TIME", "++++++++++++++++++++");

    return rosterResult;
  }


  private void requestPermissionAgain( ListItemAction.Permission permission )
  {
    // The permission's ordinal serves as the request code; onRequestPermissionsResult works from
    // the returned permissions array rather than this code.
    PermissionHelper.requestPermissions(this, new String[] { permission.getId() }, permission.ordinal());
  }


  /**
   * Hands the loaded roster, game system, catalogues, linked catalogues and selections to the
   * application's roster manager for editing.
   */
  private void setRosterForEdit( RosterLoader rosterResult, boolean existing )
  {
    if( rosterResult.hasErrors() ) return;
    ElapsedTimer timer = new ElapsedTimer();

    try
    {
      // The last argument is !existing, so a new roster passes true and an opened roster passes
      // false.
      List<ErrorEntry> errors = getRosterManager().setRoster(rosterResult.getRoster(),
                                                              rosterResult.getGameSystem(),
                                                              rosterResult.getCatalogues(),
                                                              rosterResult.getLinkedCatalogues(),
                                                              rosterResult.getSelections(),
                                                              !existing);
      // Errors from setRoster are appended to the result. If the result still reports loaded,
      // onRosterLoaded then offers to continue despite them.
      rosterResult.getErrors().addAll(errors);
    }
    catch( OutOfMemoryError e )
    {
      rosterResult.setOutOfMemoryError(e);
      return;
    }

    Log.d("BS_TIME", "++ Set roster for edit: " + timer.getElapsedTime());
  }


  /**
   * Hands only the roster to the roster manager, for screens that display it without data files.
   */
  private void setRosterForView( RosterLoader rosterResult )
  {
    if( rosterResult.hasErrors() ) return;
    ElapsedTimer timer = new ElapsedTimer();

    try
    {
      // An OutOfMemoryError here is stored on the result, and onRosterLoaded reports it before
      // anything else.
      getRosterManager().setRoster(rosterResult.getRoster());
    }
    catch( OutOfMemoryError e )
    {
      rosterResult.setOutOfMemoryError(e);
    }

    Log.d("BS_TIME", "++ Set roster for view: " + timer.getElapsedTime());
  }


  /**
   * Sends a file through the system chooser, with the subject as the chooser title.
   */
  private void shareFile( String subject, String description, Uri stream, String type )
  {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
    shareIntent.setType(type);
    shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
    // setFlags lets the chosen app read the content URI in EXTRA_STREAM; it also replaces any
    // flags set earlier on the intent.
    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(Intent.createChooser(shareIntent, subject));
  }


  /**
   * Writes the loaded roster to a temporary shared file and shares it; does nothing if no file
   * could be made.
   */
  private void shareTempRosterFile()
  {
    Uri stream = createTempRosterUri();
    if( stream == null ) return;

    // The roster's name becomes both the share subject and the chooser title.
    shareFile(getRosterManager().getRoster().getName(),
               "Created with ZalbeRia (https://rostereditor.example)", stream,
               "application/zalberia.rosz");
  }


  private void shareRosterTextPreset( RosterRenderPreset preset )
  {
    RenderSettings renderSettings = preset.getRenderSettings();
    shareRosterText(renderSettings);
  }


  private void shareRosterTextFilePreset( RosterRenderPreset preset )
  {
    RenderSettings renderSettings = preset.getRenderSettings();
    shareRosterTextFile(renderSettings);
  }


  /**
   * Resolves the roster's file path to a URL on a background thread, then shares that URL as plain
   * text once the dialog closes.
   */
  private void shareDropboxUrl()
  {
    if( !isDataSourceAvailable() ) return;
    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Getting Dropbox link...");

    fragment.setTask(new LoadingTask<Void, Void, Void>(fragment)
    {
      private URL url;


      @Override
      protected void onTaskComplete()
      {
        if( showErrorIfFailed() ) return;

        // url was written in doInBackground. AsyncTask runs onPostExecute, and with it the
        // dismissal that leads here, only after doInBackground returns.
        String subject     = getRosterManager().getRoster().getName() + " (Dropbox URL)";
        String description = getRosterManager().getRoster().getName() + ": " + url.toString() +
                             "\n\nCreated with ZalbeRia (https://rostereditor.example)";

        startShareText(subject, description);
      }


      @Override
      protected Void doInBackground( Void... params )
      {
        try
        {
          url = getDataSource().resolveUrl(getRosterManager().getRoster().getFilePath());
        }
        catch( IOException e )
        {
          getZalbeRiaApplication().logError(e);
          setFailed(true);
          getErrors().add(new ErrorEntry(e));
        }

        return null;
      }
    });

    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  /**
   * Shares plain text through the chooser; the subject doubles as the chooser title.
   */
  private void startShareText( String subject, String text )
  {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(shareIntent, subject));
  }


  /**
   * Fills the advert slot with a Google banner or the house ad, unless a supporter pass is held or
   * the layout has no slot.
   */
  private void showAd( boolean useGoogleOnly )
  {
    Log.d("BS_ADS", "++ Show ad (forceNetworkAd=" + useGoogleOnly + ")");
    // Existing ad views are removed first, so repeated calls such as each onResumeFragments never
    // stack ads, and a supporter pass leaves the slot hidden.
    removeAd();
    if( hasValidSupporterPass() ) return;

    final FrameLayout layout = findViewById(R.id.advertLayout);
    if( layout == null ) return;

    ZalbeRiaApplication app = getZalbeRiaApplication();
    View adView;
    // The Google ad is used when the application reports it ready or the caller forces it;
    // EditActivity forces it from onResumeFragments.
    if( app.isGoogleAdReady() || useGoogleOnly )
    {
      AdView googleAd = app.getGoogleAdView(this);
      googleAd.setAdListener(new AdListener()
      {
        @Override
        public void onAdFailedToLoad( LoadAdError error )
        {
          // On a load failure the failure is recorded and showAd runs again without forcing, so
          // the house ad is used unless the application still reports the Google ad as ready.
          getZalbeRiaApplication().setGoogleAdFailed(error.getMessage());
          showAd(false);
        }


        @Override
        public void onAdLoaded()
        {
          Log.d("BS_ADS", "++ Google ad loaded");
        }
      });
      adView = googleAd;
    }
    else
    {
      View houseAd = app.getHouseAdView(this);
      houseAd.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          // The house ad leads to the supporter tab with the purchase option shown.
          showAboutActivity(AboutActivity.AboutTab.SUPPORTER, true);
        }
      });
      adView = houseAd;
    }

    // Wrap-content and centred, with every margin and the ad's padding zeroed.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                   FrameLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    params.topMargin = 0;
    params.bottomMargin = 0;
    params.leftMargin = 0;
    params.rightMargin = 0;
    adView.setPadding(0, 0, 0, 0);

    // Only OpenRosterActivity gets an 8dp bottom padding under the ad.
    if( this instanceof OpenRosterActivity )
    {
      layout.setPadding(0, 0, 0, AppUtils.dpToPx(8));
    }

    layout.setVisibility(View.VISIBLE);
    layout.addView(adView, params);
  }


  /**
   * Drops the interstitial and clears the showing flag. Called when a roster result arrives, when
   * the activity is destroyed, and from every ad callback that ends the ad.
   */
  protected void clearFullscreenAd()
  {
    Log.d("BS_ADS", "Destroying fullscreen ad");
    if( interstitialAd != null ) interstitialAd = null;
    fullscreenAdShowing = false;
  }


  /**
   * Loads an interstitial while the given task runs, and shows it only if the task is still
   * unfinished when the ad arrives.
   */
  private void showFullscreenAd( final LoadingTask<Void, ?, ?> task )
  {
    Log.d("BS_ADS", "++ Show Fullscreen Ad");
    // Reset before loading; the flag becomes true only once the ad is actually on screen.
    fullscreenAdShowing = false;

    AdRequest adRequest = new AdRequest.Builder().build();
    // The R.bool.is_debug resource decides which of the two ad unit ids is requested.
    boolean debug = getResources().getBoolean(R.bool.is_debug);
    String  id    = debug ?
        "ca-app-pub-0000000000000000/0000000001" : "ca-app-pub-0000000000000000/0000000002";

    InterstitialAd.load(this, id, adRequest, new InterstitialAdLoadCallback()
    {
      @Override
      public void onAdLoaded( InterstitialAd interstitialAd )
      {
        // Stored so that showFullscreenAdFor can attach its callbacks and show it.
        ZalbeRiaActivity.this.interstitialAd = interstitialAd;
        // If the work finished while the ad was loading, the ad is discarded and never shown after
        // the result.
        if( task.isFinished() )
        {
          Log.d("BS_ADS", "Fullscreen ad - task is finished");
          clearFullscreenAd();
        }
        else
        {
          Log.d("BS_ADS", "Fullscreen ad loaded");
          showFullscreenAdFor(task);
        }
      }


      @Override
      public void onAdFailedToLoad( LoadAdError loadAdError )
      {
        Log.e("BS_ADS", "Fullscreen ad failed to load: " + loadAdError.getMessage());
        // On a load failure the flag stays false, so the loading dialog's own dismissal completes
        // the task as usual.
        clearFullscreenAd();
      }
    });

    // The task starts at once, in parallel with the ad request; the started check prevents a
    // second execute.
    if( !task.isStarted() ) task.execute();
  }


  /**
   * Opens the editor, clearing any activities above an existing EditActivity.
   */
  private void openEditActivity()
  {
    Intent intent = new Intent(this, EditActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // A NewRosterActivity closes itself, so back from the editor does not return to it.
    if( this instanceof NewRosterActivity )
    {
      finish();
    }
  }


  /**
   * Runs on the UI thread with a finished load or create result and decides where to go. The order
   * of checks matters: memory error, then fatal errors, then view-only, then missing data files,
   * then loaded with warnings, and otherwise the editor.
   */
  final void onRosterLoaded( RosterLoader rosterResult )
  {
    // Any fullscreen ad state is cleared first, whatever the result.
    clearFullscreenAd();
    if( rosterResult == null ) return;

    // A memory error takes priority over recorded errors; the application handles it and no dialog
    // is shown here.
    if( rosterResult.getOutOfMemoryError() != null )
    {
      getZalbeRiaApplication().handleOutOfMemoryError(rosterResult.getOutOfMemoryError(), false);
      return;
    }

    // Errors without a loaded roster, such as a failed create or a failed file read, only show the
    // numbered error list.
    if( rosterResult.hasErrors() && !rosterResult.isLoaded() )
    {
      if( isFinishing() ) return;
      new AlertDialog.Builder(this)
        .setMessage(RosterTextUtils.appendNumberedList("Error", rosterResult.getErrors()))
        .setPositiveButton("OK", null).show();
      return;
    }
    
    // View-only loads from viewRosterFileAsync go straight to the view screen.
    if( rosterResult.isRosterOnly() )
    {
      openViewRoster(ListItemAction.ListItemMode.VIEW);
    }
    else if( !rosterResult.isLoaded() )
    {
      // An unloaded result without errors, for example when the game system was not found,
      // explains this and opens the view screen. loadRosterData has already set this roster for
      // viewing.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("You do not have the data files needed to edit this roster. The roster will be displayed for viewing instead.");
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
          openViewRoster(ListItemAction.ListItemMode.VIEW);
        }
      });
      builder.show();
    }
    else if( rosterResult.hasErrors() )
    {
      // The errors are logged as one RosterException before the user is asked, even if the
      // activity is finishing.
      RosterException e = new RosterException("Error opening roster", rosterResult.getErrors());
      getZalbeRiaApplication().logError(e);
      if( isFinishing() ) return;

      String message = RosterTextUtils.appendNumberedList(
        "There was an error loading the roster. You can continue, but you may run into problems.",
        rosterResult.getErrors());

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
          openEditActivity();
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
          // Cancel drops the partly loaded roster and returns to the open-roster screen.
          getZalbeRiaApplication().clearRoster();
          returnToOpenRoster();
        }
      });
      builder.setNeutralButton("More Info", new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
          openUrl("https://rostereditor.example?faq=dataProblem");
        }
      });
      builder.show();
    }
    else
    {
      openEditActivity();
    }
  }


  private void copyRosterTextPreset( RosterRenderPreset preset )
  {
    RenderSettings renderSettings = preset.getRenderSettings();
    copyRosterText(renderSettings);
  }


  /**
   * The same background URL lookup as shareDropboxUrl, but the result is copied to the clipboard
   * rather than shared.
   */
  private void shareRepositoryUrl()
  {
    if( !isDataSourceAvailable() ) return;

    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Getting repository URLs...");
    fragment.setTask(new LoadingTask<Void, Void, Void>(fragment)
    {
      private URL url;


      @Override
      protected void onTaskComplete()
      {
        if( showErrorIfFailed() ) return;

        // Uses the same subject and text layout as shareDropboxUrl; the subject becomes the clip
        // label.
        String subject     = getRosterManager().getRoster().getName() + " (Dropbox URL)";
        String description = getRosterManager().getRoster().getName() + ": " + url.toString() +
                             "\n\nCreated with ZalbeRia (https://rostereditor.example)";

        copyToClipboard(subject, description);
      }


      @Override
      protected Void doInBackground( Void... params )
      {
        try
        {
          url = getDataSource().resolveUrl(getRosterManager().getRoster().getFilePath());
        }
        catch( IOException e )
        {
          getZalbeRiaApplication().logError(e);
          setFailed(true);
          getErrors().add(new ErrorEntry(e));
        }

        return null;
      }
    });

    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  /**
   * Loads a roster for viewing only, behind a loading dialog without a fullscreen ad.
   */
  public void viewRosterFileAsync( final Roster roster )
  {
    // Without a valid supporter pass the sign-in screen opens instead and nothing loads.
    if( showSignInActivityForFeature("Quick View") ) return;
    if( !isDataSourceAvailable() ) return;

    Log.d("BS_NAV", "++ Show ViewRoster LoadingDialog");
    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Loading roster...");
    fragment.setTask(new LoadingTask<Void, Void, Void>(fragment)
    {
      RosterLoader rosterResult;


      @Override
      protected void onTaskComplete()
      {
        // Uses the fragment's current activity, which may be a recreated instance, and delivers
        // nothing if none is attached.
        ZalbeRiaActivity activity = fragment.getZalbeRiaActivity();
        if( activity != null ) activity.onRosterLoaded(rosterResult);
      }

      @Override
      protected Void doInBackground( Void... voids )
      {
        rosterResult = viewRosterData(roster);
        return null;
      }
    });
    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  protected void openViewRoster( ListItemAction.ListItemMode type )
  {
    openViewRosterFor(type, null);
  }


  /**
   * The label is both the clip label and part of the confirmation toast.
   */
  private void copyToClipboard( String label, String content )
  {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData          clip      = ClipData.newPlainText(label, content);

    clipboard.setPrimaryClip(clip);
    showToast("Copied " + label + " to clipboard");
  }


  /**
   * Safe to call from background threads, because the toast is posted to the UI thread; an empty
   * message shows nothing.
   */
  protected void showToast( final String message )
  {
    if( RosterTextUtils.isEmpty(message) ) return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(ZalbeRiaActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }


  /**
   * Creates the RosterLoader for a roster without loading any data files. View mode marks it
   * roster-only. Edit mode reads the game system by id and its catalogues, both with links
   * flattened. Failures are recorded in the loader rather than thrown.
   */
  private RosterLoader prepareRoster( DataSource dataSource, Roster roster, boolean view )
  {
    RosterLoader rosterResult = new RosterLoader();
    // A flat roster is first re-read from its file path; handleFileChanged sets this flag to force
    // a reload from disk.
    if( roster.isFlat() )
    {
      try
      {
        roster = dataSource.loadRosterEntry(roster.getFilePath());
      }
      catch( IOException e )
      {
        getZalbeRiaApplication().logError(e);
        rosterResult.getErrors().add(new ErrorEntry(roster, e));
        return rosterResult;
      }
      catch( OutOfMemoryError e )
      {
        rosterResult.setOutOfMemoryError(e);
        return rosterResult;
      }
    }

    // View mode stops here, so no data files are touched.
    if( view )
    {
      rosterResult.setRosterOnly(roster);
      return rosterResult;
    }

    try
    {
      GameSystem gameSystem = null;
      Map<String, Catalogue> catalogues = new HashMap<>();

      // Edit - load game system and needed catalogues
      boolean flattenLinks = true;

      ElapsedTimer timer      = new ElapsedTimer();
      // flattenLinks is fixed at true for both the game system and the catalogue reads.
      gameSystem = dataSource.loadGameSystemById(roster.getGameSystemId(), flattenLinks);
      // A missing game system is not an error: the roster is loaded with no game system and an
      // empty catalogue map, and onRosterLoaded later offers view mode.
      if( gameSystem == null )
      {
        rosterResult.load(roster, null, catalogues);
        return rosterResult;
      }

      catalogues = dataSource.loadCataloguesFor(gameSystem, flattenLinks);
      Log.d("BS_TIME", "++ Read data files flat: " + timer.getElapsedTime());

      rosterResult.load(roster, gameSystem, catalogues);
      return rosterResult;
    }
    catch( RosterException e )
    {
      // Entries from a failed read are copied into the loader, and the roster itself is not
      // loaded.
      getZalbeRiaApplication().logError(e);
      rosterResult.getErrors().addAll(e.getEntries());
      return rosterResult;
    }
  }


  /**
   * Prepares the loader for a brand new roster from the RosterManager, after giving the roster its
   * file path.
   */
  private RosterLoader prepareNewRoster( RosterManager rosterManager )
  {
    // Set file name
    Roster roster = rosterManager.getRoster();
    DataSource dataSource   = getDataSource();
    String     rosterDir    = dataSource.getRosterDir();
    String     rosterFile   = FileNames.rosterFileName(roster, true);
    // The path is the roster directory joined with the generated file name, the same path
    // RosterCreationTask checked for an existing file.
    roster.setFilePath(FilenameUtils.concat(rosterDir, rosterFile));

    RosterLoader rosterResult = new RosterLoader();
    rosterResult.loadFrom(rosterManager);

    return rosterResult;
  }


  /**
   * Serialises the loaded roster into a shareable file and returns its URI, or null when there is
   * no loaded roster, no usable name, or a write error.
   */
  private Uri createTempRosterUri()
  {
    try
    {
      // Get roster file name
      app.catalogue.RosterManager rosterManager = getRosterManager();
      // Declared as app.catalogue.RosterManager while getRosterManager returns RosterEngine, so
      // RosterEngine must remain assignable to that type.
      if( !rosterManager.isLoaded() ) return null;
      String rosterFile   = FileNames.rosterFileNameFromName(rosterManager.getRoster().getName(), true);
      if( RosterTextUtils.isEmpty(rosterFile) ) return null;

      // Write roster
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // The roster is written fully into memory, then copied by AppUtils.createSharedFileUri into
      // a file under the derived name.
      DataFileIo.writeRoster(rosterManager.getRoster(), outputStream);

      ByteArrayInputStream  inputStream = new ByteArrayInputStream(outputStream.toByteArray());
      Uri                   stream      = AppUtils.createSharedFileUri(this, rosterFile, inputStream, true);
      Log.d("BS_LOG", "Temp roster file created: " + stream.toString());
      return stream;
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);
    }
    catch( IllegalArgumentException e )
    {
      getZalbeRiaApplication().logError(e);
    }

    return null;
  }


  /**
   * Does nothing when no view has focus, because the window token comes from the focused view.
   */
  protected void hideKeyboard()
  {
    if( getCurrentFocus() != null )
    {
      InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
    }
  }


  protected boolean isFullscreenAdShowing()
  {
    return fullscreenAdShowing;
  }


  protected boolean isActivityStopped()
  {
    return activityStopped;
  }


  /**
   * Clears the whole fragment back stack, unless the activity is stopped.
   */
  protected void popAllFragments()
  {
    Log.d("BS_NAV", "++ Pop All Fragments");

    // Fragment transactions after the state is saved throw IllegalStateException, so nothing is
    // popped while stopped.
    if( isActivityStopped() )
    {
      Log.d("BS_NAV", "++ Activity Stopped: Do not pop fragments");
      return;
    }

    FragmentManager fm      = getSupportFragmentManager();
    int  initialCount = fm.getBackStackEntryCount();
    if( initialCount == 0 ) return;

    // Popping to the first entry's id with POP_BACK_STACK_INCLUSIVE removes every entry; for
    // example, three entries all go in one call.
    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }


  protected void returnToOpenRoster()
  {
    showMessageAndOpenRoster(null);
  }


  /**
   * Shows an optional toast, then brings OpenRosterActivity to the front; safe to call from
   * background threads.
   */
  protected void showMessageAndOpenRoster( String message )
  {
    if( !RosterTextUtils.isEmpty(message) )
    {
      showToast(message);
    }

    // OpenRosterActivity itself only shows the toast and stays where it is.
    if( this instanceof OpenRosterActivity ) return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Intent intent = new Intent(ZalbeRiaActivity.this, OpenRosterActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing OpenRosterActivity in the task and closes
        // the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
    });
  }


  /**
   * Sets the content view and toolbar, then configures the action bar by subclass: no up button
   * for OpenRosterActivity, a custom view without a title for EditActivity, and an up button for
   * the rest.
   */
  protected void setupLayout( int layoutId )
  {
    setContentView(layoutId);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if( actionBar == null ) return;

    if( this instanceof OpenRosterActivity )
    {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowCustomEnabled(false);
    }
    else if( this instanceof EditActivity )
    {
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowCustomEnabled(true);
    }
    else
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowCustomEnabled(false);
    }
  }


  /**
   * Dialog offering Low RAM Mode. The switch's state is applied only when OK is pressed, and
   * returnToOpen then also goes back to the open-roster screen.
   */
  protected void showLowRamDialog( String title, String message, final boolean isLocked, boolean isViewRoster, final boolean returnToOpen )
  {
    View view = getLayoutInflater().inflate(R.layout.simple_message_dialog, null);
    view.setPadding(0, AppUtils.dpToPx(16), 0, 0);

    TextView messageView = view.findViewById(R.id.txtMessage);
    messageView.setText(message);

    final Switch lowRamSwitch = view.findViewById(R.id.swtLowRam);
    lowRamSwitch.setText("Enable Low RAM Mode");
    // The switch starts on if the caller marks the mode as locked or the application already has
    // it enabled.
    lowRamSwitch.setChecked(isLocked || getZalbeRiaApplication().lowMemoryMode());

    TextView infoMessage = view.findViewById(R.id.txtInfoMessage);
    infoMessage.setVisibility(View.VISIBLE);
    infoMessage.setText("Low RAM Mode will prevent ZalbeRia from loading profiles and rules. " +
                        "This information will not appear when viewing your rosters.\n\n" +
                        "You can turn Low RAM Mode on or off from the menu at any time.");

    new AlertDialog.Builder(this).setView(view)
                                 .setTitle(title)
                                 .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                 {
                                   @Override
                                   public void onClick( DialogInterface dialog, int which )
                                   {
                                     getZalbeRiaApplication().setLowMemoryMode(lowRamSwitch.isChecked());
                                     if( returnToOpen ) returnToOpenRoster();
                                   }
                                 }).show();
  }


  /**
   * Confirmation for downloading data updates; the checkbox starts at the given value and decides
   * whether existing data is deleted first.
   */
  protected void showUpdateDataDialog( boolean checked )
  {
    View        view  = getLayoutInflater().inflate(R.layout.confirm_dialog, null);
    view.setPadding(0, AppUtils.dpToPx(16), 0, 0);

    TextView infoMessage = view.findViewById(R.id.txtConfirmMessage);
    infoMessage.setText("This will download the latest data file updates and fixes. " +
                        "This may take some time...\n\nPlease remember that all data is " +
                        "created and maintained by the ZalbeRia community.");

    final CheckBox deleteExisting = view.findViewById(R.id.chkDeleteExisting);
    deleteExisting.setText(AppUtils.fromHtml("<b>Delete existing data first?</b><br><small>(Takes longer and uses more data)</small>"));
    deleteExisting.setChecked(checked);

    new AlertDialog.Builder(this)
        .setView(view).setTitle("Update Data")
        .setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick( DialogInterface dialog, int which )
          {
            // The checkbox value becomes the overwrite flag, which downloadRepositories receives
            // as deleteExisting.
            updateDataFiles(deleteExisting.isChecked());
          }
        })
        .setNegativeButton("Cancel",null).show();
  }


  /**
   * Opens the view screen in the given mode for the whole roster, or for one selection.
   */
  protected void openViewRosterFor( ListItemAction.ListItemMode type, Selection selection )
  {
    Bundle bundle = new Bundle();
    bundle.putString("view-type-id", type.getId());
    // Without a selection the root parent id is used, so the whole roster is shown.
    if( selection == null )
    {
      bundle.putString("view-parent-id", AppConstants.ROOT_PARENT);
    }
    else
    {
      bundle.putString("view-parent-id", selection.getId());
    }

    Intent intent = new Intent(this, ViewRosterActivity.class);
    intent.putExtras(bundle);
    // CLEAR_TOP with SINGLE_TOP reuses an existing ViewRosterActivity rather than stacking
    // another.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }


  /**
   * Imports every data index URL and then every repository on a background thread. Failures are
   * collected per item, so one bad source does not stop the others. A memory error stops the whole
   * task.
   */
  protected void downloadRepositories( final List<Repository> repositories, final List<String> urls, final boolean deleteExisting )
  {
    if( !isDataSourceAvailable() ) return;
    // The open roster is released before the download, so the editor does not keep working on data
    // that is about to change.
    getZalbeRiaApplication().clearRoster();

    // On devices not reported as high memory, cached data is also cleared.
    if( !getZalbeRiaApplication().isHighMemory() )
    {
      getZalbeRiaApplication().clearMemory();
    }

    final String msg = "Downloading new data files from repositories. This may take some time...\n\n" +
                       "All data files are created and maintained by the ZalbeRia community.\n\n" +
                       "If you find any problems with the data, you should notify the data author " +
                       "via the website you got the data from.";

    final LoadingDialogFragment f = LoadingDialogFragment.newInstance(msg, false);
    f.setTask(new LoadingTask<Void, Void, Void>(f)
    {
      @Override
      protected void onTaskComplete()
      {
        // A memory error is reported before the ordinary error list, and neither path records an
        // update time.
        if( handleMemoryError() ) return;
        if( showErrorIfFailed() ) return;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The update date is stored only when nothing failed, in the shared preferences file used
        // across this class.
        getApplication().getSharedPreferences("zalberia-shared-preferences", 0)
                        .edit().putString("last-data-update", dateFormat.format(new Date()))
                        .commit();

        if( isFinishing() ) return;
        // Refers to the activity that started the download, not to a recreated instance; a
        // ManageDataFilesActivity refreshes its list.
        if( ZalbeRiaActivity.this instanceof ManageDataFilesActivity )
        {
          ((ManageDataFilesActivity)ZalbeRiaActivity.this).refresh();
        }

        new AlertDialog.Builder(ZalbeRiaActivity.this)
            .setMessage("Successfully updated data!")
            .setPositiveButton("OK", null).show();
      }


      @Override
      protected Void doInBackground( Void... voids )
      {
        // Each URL is tried in turn; an import or IO failure is recorded and the loop moves on to
        // the next one.
        for( String url : urls )
        {
          try
          {
            getDataSource().importUrl(url);
          }
          catch( RosterException e )
          {
            getZalbeRiaApplication().logError(e);
            setFailed(true);
            getErrors().addAll(e.getEntries());
          }
          catch( IOException e )
          {
            getZalbeRiaApplication().logError(e);
            setFailed(true);
            getErrors().add(new ErrorEntry(RosterTextUtils.describeDownloadError(url, e)));
          }
          catch( OutOfMemoryError e )
          {
            // An OutOfMemoryError ends the task immediately, skipping the remaining URLs and every
            // repository.
            setFailed(true);
            setMemoryError(e);
            return null;
          }
        }

        System.out.println("\n+++++++++++++++++++++++++++++++++++++");
        System.out.println("+++ Import Data From Repositories +++");
        ElapsedTimer                timer        = new ElapsedTimer();

        try
        {
          // All current data is loaded once and passed to each repository import.
          Map<String, BaseRootEntry> currentData = getDataSource().loadAllData(true);
          for( Repository repository : repositories )
          {
            try
            {
              // deleteExisting is passed through for each repository; its effect lies inside
              // importRepository.
              getDataSource().importRepository(repository, currentData, deleteExisting);
            }
            catch( RosterException e )
            {
              getZalbeRiaApplication().logError(e);
              setFailed(true);
              getErrors().addAll(e.getEntries());
            }
            catch( IOException e )
            {
              getZalbeRiaApplication().logError(e);
              setFailed(true);
              getErrors().add(new ErrorEntry(RosterTextUtils.describeDownloadError(repository.getRepositoryUrl(), e)));
            }
            catch( OutOfMemoryError e )
            {
              setFailed(true);
              setMemoryError(e);
              return null;
            }
          }
        }
        catch( RosterException e )
        {
          // A failure to load the current data skips every repository import.
          getZalbeRiaApplication().logError(e);
          setFailed(true);
          getErrors().addAll(e.getEntries());
        }

        System.out.println("\n++ Import Data From Repositories: " + timer.getElapsedTime());
        System.out.println("+++++++++++++++++++++++++++++++++++++");

        return null;
      }
    });

    f.show(getSupportFragmentManager(), "loading-dialog");
  }


  /**
   * Downloads all configured repositories and data index URLs; does nothing until the repository
   * config is loaded.
   */
  protected void updateDataFiles( boolean overwrite )
  {
    if( !getDataSource().isConfigLoaded() ) return;

    List<Repository> repositories = getDataSource().getRepositoryConfig().getAllRepositories();
    List<String>     urls         = getDataSource().getRepositoryConfig().getDataIndexUrls();

    downloadRepositories(repositories, urls, overwrite);
  }


  public ZalbeRiaApplication getZalbeRiaApplication()
  {
    return ZalbeRiaApplication.getZalbeRiaApplication();
  }


  public void copyRosterText( RenderSettings renderSettings )
  {
    copyRosterText(renderSettings, null);
  }


  public DataSource getDataSource()
  {
    return getZalbeRiaApplication().getDataSource();
  }


  /**
   * Throws IllegalStateException when Play services are unavailable; the client exists only when
   * onCreate found them.
   */
  public GoogleApiClient getGoogleApiClient()
  {
    if( !AppUtils.isPlayServicesAvailable(this) ) throw new IllegalStateException();
    return googleApiClient;
  }


  /**
   * Returns null when not signed in or when reading the account's stored pass fails.
   */
  public SupporterPass getLatestSupporterPass()
  {
    if( !AppUtils.isSignedIn(this) ) return null;
    try
    {
      String      accountId     = AppUtils.getAccountName(this);
      File        accountDir    = AppUtils.getAccountDirectory(this, accountId);

      return SupporterPassFilter.loadSupporterPass(accountDir, accountId, Platform.ANDROID);
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);
    }

    return null;
  }


  public RosterEngine getRosterManager()
  {
    return getZalbeRiaApplication().getRosterManager();
  }


  /**
   * Returns null when not signed in or when reading the account fails; an IO error is logged.
   */
  public SignedUserAccount getSignedUserAccount()
  {
    if( !AppUtils.isSignedIn(this) ) return null;
    try
    {
      String      accountId     = AppUtils.getAccountName(this);
      File        accountDir    = AppUtils.getAccountDirectory(this, accountId);
      return SupporterPassFilter.loadSignedUserAccount(accountDir, accountId);
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);
    }

    return null;
  }


  public SupporterPassUtils getSupporterPassUtils()
  {
    return supporterPassUtils;
  }


  /**
   * Asks the user whether to reopen the roster after an outside change to a file. It does nothing
   * while a prompt is already open, no roster is loaded, storage is unavailable, or the activity
   * is finishing.
   */
  public void handleFileChanged( final String filePath )
  {
    if( fileChangeDialogShowing ) return;
    if( !getRosterManager().isLoaded() ) return;
    if( !isDataSourceAvailable() ) return;
    if( isFinishing() ) return;

    // Set before the dialog is posted, so further change events, from any thread, return early.
    fileChangeDialogShowing = true;
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ZalbeRiaActivity.this);
        builder.setMessage("A file was modified outside of ZalbeRia. Would you like to reopen your roster?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            // A roster file, or the rosters folder a sync reports, reopens the roster from disk.
            if( FileNames.isRosterFile(filePath) || filePath.equals(getDataSource().getRosterDir()) )
            {
              Roster roster = getRosterManager().getRoster();
              // Marking the roster flat makes prepareRoster re-read it from its file path instead
              // of reusing the in-memory copy.
              roster.setFlat(true);
              getZalbeRiaApplication().clearRoster();
              // The guard flag stays set until loadRosterAsync's onTaskComplete clears it, so no
              // second prompt opens during the reload.
              loadRosterAsync(roster);
            }
            else
            {

              // Any other file closes the roster and returns to the open-roster screen; the guard
              // is cleared at once.
              getZalbeRiaApplication().clearRoster();
              returnToOpenRoster();
              fileChangeDialogShowing = false;
            }
          }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            fileChangeDialogShowing = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel( DialogInterface dialog )
          {
            fileChangeDialogShowing = false;
          }
        });
        builder.show();
      }
    });
  }


  public void setupActionBar( String title, boolean showBack )
  {
    ActionBar actionBar = getSupportActionBar();
    if( actionBar == null ) return;

    actionBar.setTitle(title);
    actionBar.setDisplayHomeAsUpEnabled(showBack);
  }


  /**
   * Starts a RosterCreationTask behind a loading dialog; OverwriteConfirmListener calls this again
   * with overwrite set.
   */
  public void createRosterAsync( RosterManager rosterManager, boolean overwrite )
  {
    if( !isDataSourceAvailable() ) return;

    Log.d("BS_NAV", "++ Show NewRoster LoadingDialog");
    // Creation may show the fullscreen ad, subject to
    // LoadingDialogFragment.shouldShowFullscreenAd.
    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Creating roster...", true);
    fragment.setTask(new RosterCreationTask(this, fragment, rosterManager, overwrite));
    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  /**
   * Loads an existing roster for editing behind a loading dialog that may show the fullscreen ad.
   */
  public void loadRosterAsync( final Roster roster )
  {
    if( !isDataSourceAvailable() ) return;

    Log.d("BS_NAV", "++ Show LoadRoster LoadingDialog");
    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Loading roster...", true);
    fragment.setTask(new LoadingTask<Void, Void, Void>(fragment)
    {
      RosterLoader rosterResult;


      @Override
      protected void onTaskComplete()
      {
        // Ends the guard set by handleFileChanged, since this load is the reload that prompt
        // started.
        fileChangeDialogShowing = false;
        ZalbeRiaActivity activity = fragment.getZalbeRiaActivity();
        if( activity != null ) activity.onRosterLoaded(rosterResult);
      }

      @Override
      protected Void doInBackground( Void... voids )
      {
        rosterResult = loadRosterData(roster);
        return null;
      }
    });
    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  /**
   * Shares the app's description text, a repository bundle file, or both. With no file the chooser
   * opens at once; with a file the bundle is exported on a background thread first.
   */
  public void shareZalbeRia( boolean includeFile, boolean includeText )
  {
    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    if( includeText )
    {
      StringBuilder builder = new StringBuilder();
      builder.append("ZalbeRia is a fast and powerful army list builder for tabletop wargamers. ");
      builder.append("It's available on iOS, Android, Kindle Fire and Windows/Mac/Linux computers.");
      builder.append("\n\nWebsite: "      ).append("https://rostereditor.example");
      builder.append("\n\n++ Download ZalbeRia ++" );
      builder.append("\n\niOS: "          ).append("https://itunes.apple.com/app/id0000000000");
      builder.append("\n\nAndroid: "      ).append("https://play.google.com/store/apps/details?id=net.zalberia.mobile.rostereditor");
      builder.append("\n\nWindows/Mac/Linux: " ).append("https://rostereditor.example");

      shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ZalbeRia Army List Creator");
      shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
    }

    // The MIME type follows includeFile alone, so a file-only share is still typed as the bundle
    // even without text.
    if( includeFile )
    {
      shareIntent.setType("application/zalberia.bsr");
    }
    else
    {
      shareIntent.setType("text/plain");
    }

    if( !includeFile )
    {
      startActivity(Intent.createChooser(shareIntent, "Share ZalbeRia..."));
      return;
    }

    // The export runs as a loading task; the chooser opens in onTaskComplete after the stream has
    // been attached.
    final LoadingDialogFragment fragment = LoadingDialogFragment.newInstance("Collecting data...");
    fragment.setTask(new LoadingTask<Void, Void, Exception>(fragment)
    {
      @Override
      protected void onTaskComplete()
      {
        if( showErrorIfFailed() ) return;
        startActivity(Intent.createChooser(shareIntent, "Share ZalbeRia..."));
      }


      @Override
      protected Exception doInBackground( Void... params )
      {
        try
        {
          // The intent is changed on the background thread and read only after completion, which
          // AsyncTask orders after doInBackground.
          ByteArrayInputStream shareFile = getDataSource().exportRepositoryBundle(false);
          Uri                  stream    = AppUtils.createSharedFileUri(ZalbeRiaActivity.this,
                                                                        "ZalbeRia_Repository.bsr",
                                                                        shareFile, true);
          // Grants the receiving app read access to the shared bundle's URI.
          shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
        }
        catch( Exception e )
        {
          getZalbeRiaApplication().logError(e);
          setFailed(true);
          getErrors().add(new ErrorEntry(e));
        }

        return null;
      }
    });

    fragment.show(getSupportFragmentManager(), "loading-dialog");
  }


  @Override
  public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> list )
  {

  }


  /**
   * Removes the signed-in account's local directory and then clears its token and stored account.
   */
  public void deleteAccount() throws IOException
  {
    if( !AppUtils.isSignedIn(this) ) return;

    String      accountId  = AppUtils.getAccountName(this);
    File        accountDir = AppUtils.getAccountDirectory(this, accountId);
    // deleteDirectory throws IOException on failure; the token and account are then left as they
    // were.
    FileUtils.deleteDirectory(accountDir);

    getZalbeRiaApplication().setOpenIdToken(null);
    AppUtils.clearAccount(this);
  }


  /**
   * Returns false when not signed in or when the pass cannot be read; several features and the ad
   * code depend on this.
   */
  public boolean hasValidSupporterPass()
  {
    if( !AppUtils.isSignedIn(this) ) return false;
    try
    {
      String      accountId     = AppUtils.getAccountName(this);
      File        accountDir    = AppUtils.getAccountDirectory(this, accountId);

      // The check is made against the account's local directory for the Android platform.
      return SupporterPassFilter.isSupporterPassValid(accountDir, accountId, Platform.ANDROID);
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);
    }

    return false;
  }


  /**
   * Same lookup as hasValidSupporterPass, but for the older pass type.
   */
  public boolean hasOldZalbeRiaProSupporterPass()
  {
    if( !AppUtils.isSignedIn(this) ) return false;
    try
    {
      String      accountId     = AppUtils.getAccountName(this);
      File        accountDir    = AppUtils.getAccountDirectory(this, accountId);

      return SupporterPassFilter.hasOldProSupporterPass(accountDir, accountId, Platform.ANDROID);
    }
    catch( IOException e )
    {
      getZalbeRiaApplication().logError(e);
    }

    return false;
  }


  /**
   * Extends the two-argument version with title and custom-view visibility.
   */
  public void setupActionBar( String title, boolean showBack, boolean showTitle, boolean showIcon )
  {
    ActionBar actionBar = getSupportActionBar();
    if( actionBar == null ) return;

    // Sets the title and up button first; the two display flags are applied afterwards.
    setupActionBar(title, showBack);
    actionBar.setDisplayShowTitleEnabled(showTitle);
    actionBar.setDisplayShowCustomEnabled(showIcon);
  }


  public void showFragment( Fragment fragment, String tag )
  {
    showFragment(fragment, tag, true);
  }


  public void shareRosterText(RenderSettings renderSettings )
  {
    shareRosterText(renderSettings, null);
  }


  public void showSignInActivity()
  {
    Intent intent = new Intent(this, SignInActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }


  /**
   * Returns false when a valid supporter pass lets the caller go on. Otherwise it opens sign-in
   * with the feature name and returns true, so the caller stops.
   */
  public boolean showSignInActivityForFeature( String feature )
  {
    if( hasValidSupporterPass() ) return false;

    Bundle bundle = new Bundle();
    bundle.putString("sign-in-feature", feature);

    Intent intent = new Intent(this, SignInActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtras(bundle);
    startActivity(intent);

    return true;
  }


  /**
   * Sets up Google sign-in and supporter pass handling, only when Play services are available.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);

    if( AppUtils.isPlayServicesAvailable(this) )
    {
      // Requests the email and an ID token for the web client id; signInGoogleSilentPlayServices
      // later stores that token.
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(Platform.WEB.getClientId())
        .build();

      GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener()
      {
        @Override
        public void onConnectionFailed( ConnectionResult connectionResult )
        {

        }
      };

      // enableAutoManage ties connecting and disconnecting the client to this activity's
      // lifecycle.
      googleApiClient = new GoogleApiClient.Builder(this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .enableAutoManage(this, failedListener)
        .build();

      supporterPassUtils   = new SupporterPassUtils(this, this);
    }
  }


  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Drops any interstitial, so no ad state outlives the activity.
    clearFullscreenAd();
  }


  /**
   * Maps menu ids to share, copy, navigation and settings actions; handled items return true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    final int id = item.getItemId();

    if (id == android.R.id.home)
    {
      // The toolbar's up button uses the same back handling as the system back key.
      onBackPressed();
      return true;
    }
    else if( id == R.id.action_manage_data )
    {
      showManageDataActivity();
      return true;
    }
    else if( id == R.id.action_share_text_reddit )
    {
      shareRosterTextPreset(RosterRenderPreset.REDDIT_POST);
      return true;
    }
    else if( id == R.id.action_share_text_facebook )
    {
      shareRosterTextPreset(RosterRenderPreset.FACEBOOK_POST);
      return true;
    }
    else if( id == R.id.action_share_text_forum )
    {
      shareRosterTextPreset(RosterRenderPreset.FORUM_POST);
      return true;
    }
    else if( id == R.id.action_share_text_chat )
    {
      shareRosterTextPreset(RosterRenderPreset.CHAT_MESSAGE);
      return true;
    }
    else if( id == R.id.action_share_text_email )
    {
      shareRosterTextPreset(RosterRenderPreset.EMAIL);
      return true;
    }
    else if( id == R.id.action_share_text_list )
    {
      openViewRoster(ListItemAction.ListItemMode.SHARE);
      return true;
    }
    else if( id == R.id.action_share_dropbox_url )
    {
      shareDropboxUrl();
      return true;
    }
    else if( id == R.id.action_copy_text_reddit )
    {
      copyRosterTextPreset(RosterRenderPreset.REDDIT_POST);
      return true;
    }
    else if( id == R.id.action_copy_text_facebook )
    {
      copyRosterTextPreset(RosterRenderPreset.FACEBOOK_POST);
      return true;
    }
    else if( id == R.id.action_copy_text_forum )
    {
      copyRosterTextPreset(RosterRenderPreset.FORUM_POST);
      return true;
    }
    else if( id == R.id.action_copy_text_chat )
    {
      copyRosterTextPreset(RosterRenderPreset.CHAT_MESSAGE);
      return true;
    }
    else if( id == R.id.action_copy_text_email )
    {
      copyRosterTextPreset(RosterRenderPreset.EMAIL);
      return true;
    }
    else if( id == R.id.action_copy_text_list )
    {
      openViewRoster(ListItemAction.ListItemMode.COPY);
      return true;
    }
    else if( id == R.id.action_copy_dropbox_url )
    {
      shareRepositoryUrl();
      return true;
    }
    else if( id == R.id.action_share_roster_file )
    {
      shareTempRosterFile();
      return true;
    }
    else if( id == R.id.action_share_file_html )
    {
      shareRosterTextFilePreset(RosterRenderPreset.HTML_DOCUMENT);
      return true;
    }
    else if( id == R.id.action_share_file_text )
    {
      shareRosterTextFilePreset(RosterRenderPreset.SHARE_DEFAULT);
      return true;
    }
    else if( id == R.id.action_share_file_list )
    {
      openViewRoster(ListItemAction.ListItemMode.SHARE_FILE);
      return true;
    }
    else if( id == R.id.action_pro )
    {
      showAboutActivity(AboutActivity.AboutTab.SUPPORTER);
      return true;
    }
    else if( id == R.id.action_whats_new )
    {
      showAboutActivity(AboutActivity.AboutTab.WHATS_NEW);
      return true;
    }
    else if( id == R.id.action_help )
    {
      showAboutActivity(AboutActivity.AboutTab.HELP);
      return true;
    }
    else if( id == R.id.action_about )
    {
      showAboutActivity(AboutActivity.AboutTab.ABOUT);
      return true;
    }
    else if( id == R.id.action_share_zalberia )
    {
      showAboutActivity(AboutActivity.AboutTab.SHARE);
      return true;
    }
    else if( id == R.id.action_report_bug )
    {
      showAboutActivity(AboutActivity.AboutTab.REPORT_BUG);
      return true;
    }
    else if( id == R.id.action_dice_tools )
    {
      // Dice Tools requires a valid supporter pass; without one, sign-in opens instead.
      if( showSignInActivityForFeature("Dice Tools") ) return true;
      Intent intent = new Intent(this, DiceToolsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      return true;
    }
    else if( id == R.id.action_low_memory_mode )
    {
      // The Low RAM item opens its dialog but falls through to return false.
      showLowRamDialog("Low RAM Mode", "Low RAM Mode may allow your device to create or " +
        "load rosters it would otherwise be unable to.", false, false, false);
    }

    return false;
  }


  /**
   * Keeps the Low RAM item's check mark in step with the application's current mode each time the
   * menu is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    MenuItem lowRamItem = menu.findItem(R.id.action_low_memory_mode);
    if( lowRamItem != null )
    {
      lowRamItem.setChecked(getZalbeRiaApplication().lowMemoryMode());
    }

    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Settles a single-permission request started by permissionGranted or requestPermissionAgain.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
  {
    // A grant, or any result that does not hold exactly one permission (such as an interrupted
    // request with empty arrays), simply ends the pending state.
    if( permissions.length != 1 || grantResults.length != 1 || grantResults[0] == PackageManager.PERMISSION_GRANTED )
    {
      permissionPending = false;
    }
    else
    {
      // The permission is identified from the returned array, not from the request code.
      final ListItemAction.Permission permission = ListItemAction.Permission.fromId(permissions[0]);

      // When no rationale is to be shown, the denial is stored as permanent, and permissionGranted
      // will not ask again.
      boolean shouldShow = PermissionHelper.shouldShowRationale(this, permission.getId());
      if( !shouldShow )
      {
        // The key matches the one permissionGranted reads, for example the prefix followed by the
        // permission's id.
        getApplication().getSharedPreferences("zalberia-shared-preferences", 0)
                        .edit().putBoolean("permission-denied-" + permission.getId(), true)
                        .commit();
        permissionPending = false;
      }
      else
      {
        // With a rationale the user is told why and asked again; permissionPending stays true
        // until a later result settles it.
        String rationale = permission.getRationale();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            requestPermissionAgain(permission);
          }
        }).show();
      }
    }
  }


  /**
   * Marks the activity active again and refreshes the advert on each resume.
   */
  @Override
  protected void onResumeFragments()
  {
    super.onResumeFragments();
    activityStopped = false;
    // EditActivity always asks for the Google ad; other screens may get the house ad.
    showAd(this instanceof EditActivity);
  }


  /**
   * Saves the open roster's file path so that restoreSavedRoster can relaunch loading after the
   * process is recreated.
   */
  @Override
  protected void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState(outState);

    app.catalogue.RosterManager rosterManager = getRosterManager();
    // Without a loaded roster nothing extra is saved, and restoreSavedRoster then finds no key.
    if( !rosterManager.isLoaded() ) return;

    DataSource dataSource = getDataSource();
    String     rosterFilePath = rosterManager.getRoster().getFilePath();

    Log.d("BS_LOG", "Saving state: " + rosterFilePath);
    // The "roster-file" key is the one restoreSavedRoster checks for.
    outState.putString("roster-file", rosterFilePath);
  }


  @Override
  protected void onStart()
  {
    super.onStart();
    // The application counts started activities; each increment is paired with the decrement in
    // onStop.
    getZalbeRiaApplication().incrementActivityCount();
  }


  @Override
  protected void onStop()
  {
    super.onStop();
    // Set before the count changes; from here on, showFragment, popFragment and back-stack pops
    // are skipped.
    activityStopped = true;
    getZalbeRiaApplication().decrementActivityCount();
  }


  /**
   * Opens a URL in a browser. If no activity can handle it, the user is told and the URL is copied
   * to the clipboard.
   */
  public void openUrl( String url )
  {
    try
    {
      // A URL that normalises to empty gets a toast and is not opened.
      url = FileNames.normalizeUrl(url);
      if( RosterTextUtils.isEmpty(url) )
      {
        showToast("Url is invalid...");
        return;
      }

      Intent        intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      // NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(intent);
    }
    catch( ActivityNotFoundException e )
    {
      // The normalised URL is the one copied, not the original argument.
      getZalbeRiaApplication().logError(e);

      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage("Your web browser failed to launch. The URL has been copied " +
                       "to the clipboard.");
      alert.setPositiveButton("OK", null);
      alert.show();

      copyToClipboard("URL", url);
    }
  }


  public void showAboutActivity( AboutActivity.AboutTab tab )
  {
    showAboutActivity(tab, false);
  }


  public void popFragment( String tag )
  {
    popFragment(tag, true);
  }


  public void shareRosterTextFile( RenderSettings renderSettings )
  {
    shareRosterTextFile(renderSettings, null);
  }


  /**
   * Silently signs in again, refreshes purchases and the account image, and clears the refresh
   * flag only when everything succeeds. It blocks on network calls, so it must run off the UI
   * thread. Errors from the purchase and image steps are gathered and thrown together.
   */
  public void refreshUserAccount( boolean force ) throws RosterException
  {
    if( !AppUtils.isSignedIn(this) ) return;

    SharedPreferences sharedPreferences = getSharedPreferences("zalberia-shared-preferences", 0);
    // The flag defaults to true, so a first run always refreshes; with force unset, a cleared flag
    // skips everything.
    boolean isEqual = sharedPreferences.getBoolean("requires-account-refresh", true);
    if( !force && !isEqual ) return;
    // A sign-in failure is thrown straight out, before the purchase or image step runs.
    signInGoogleSilent();

    List<ErrorEntry> errors = new ArrayList<>();
    try
    {
      // supporterPassUtils exists only when Play services were available in onCreate.
      supporterPassUtils.refreshPurchases();
    }
    catch( RosterException e )
    {
      errors.addAll(e.getEntries());
    }

    String      accountId   = AppUtils.getAccountName(this);
    File        accountDir  = AppUtils.getAccountDirectory(this, accountId);
    AccountInfo info        = AppUtils.getAccountInfo(this);
    String      openIdToken = getZalbeRiaApplication().getOpenIdToken();
    String      imageUrl    = sharedPreferences.getString("account-image-url", null);
    String      resultUrl   = null;
    try
    {
      // The saved image URL and the new OpenID token go to SupporterPassFilter, and the returned
      // file's absolute path is stored for later display.
      File imageFile = SupporterPassFilter.refreshAccountImage(ListItemAction.REFRESH, Platform.ANDROID, accountDir, info, accountId, openIdToken, imageUrl);
      resultUrl = imageFile.getAbsolutePath();
      sharedPreferences.edit().putString("account-image-path", resultUrl).commit();
    }
    catch( RosterException e )
    {
      errors.addAll(e.getEntries());
    }

    // Purchase and image errors are thrown together, so the refresh flag stays set and the next
    // non-forced call tries again.
    if( !errors.isEmpty() )
    {
      throw new RosterException("Error refreshing user account", errors);
    }

    // Cleared only after every step succeeded.
    sharedPreferences.edit().putBoolean("requires-account-refresh", false).commit();
  }


  /**
   * Renders the roster, or one selection, into an HTML or text file and shares it. An IO failure
   * is only logged.
   */
  public void shareRosterTextFile( RenderSettings renderSettings, Selection selection )
  {
    try
    {
      RosterEngine rosterManager = getRosterManager();
      if( !rosterManager.isLoaded() ) return;

      String subject = getRosterManager().getRoster().getName() + " (" +
        renderSettings.getOutputFormatOptions().getName() + ")";

      String  rosterFileName = FileNames.rosterFileName(getRosterManager().getRoster(), false);
      String  fileName;

      // The file name comes from the roster file name with ".ros" swapped, for example "Army.ros"
      // becomes "Army.html" for HTML and "Army.txt" otherwise.
      if( RosterTextUtils.isEmpty(rosterFileName) ) return;
      // String.replace swaps every ".ros" in the name, not only the extension.
      if( renderSettings.getOutputFormatOptions() == OutputFormatOptions.HTML )
      {
        fileName = rosterFileName.replace(".ros", ".html");
      }
      else
      {
        fileName = rosterFileName.replace(".ros", ".txt");
      }

      String rosterText = getRosterOutput(renderSettings, selection, false);
      if( RosterTextUtils.isEmpty(rosterText) ) return;

      // The rendered text is written to a shared file, and its MIME type follows the output
      // format.
      Uri stream = AppUtils.createSharedTextFileUri(this, fileName, rosterText);
      String type;

      if( renderSettings.getOutputFormatOptions() == OutputFormatOptions.HTML )
        type = "text/html";
      else
        type = "text/plain";

      shareFile(subject, "Created with ZalbeRia (https://rostereditor.example)", stream, type);
    }
    catch (IOException e)
    {
      getZalbeRiaApplication().logError(e);
    }
  }


  /**
   * Shares the rendered roster, or one selection, as plain text; nothing happens without a loaded
   * roster or when the output is empty.
   */
  public void shareRosterText( RenderSettings renderSettings, Selection selection )
  {
    RosterEngine rosterManager = getRosterManager();
    if( !rosterManager.isLoaded() ) return;

    String subject = getRosterManager().getRoster().getName() + " (" +
                     renderSettings.getOutputFormatOptions().getName() + ")";

    String rosterText = getRosterOutput(renderSettings, selection, false);
    if( RosterTextUtils.isEmpty(rosterText) ) return;

    startShareText(subject, rosterText);
  }


  /**
   * Copies the rendered roster, or one selection, to the clipboard, labelled with the roster name
   * and the format name.
   */
  public void copyRosterText( RenderSettings renderSettings, Selection selection )
  {
    RosterEngine rosterManager = getRosterManager();
    if( !rosterManager.isLoaded() ) return;

    String label = getRosterManager().getRoster().getName() + " (" +
             renderSettings.getOutputFormatOptions().getName() + ")";

    String content = getRosterOutput(renderSettings, selection, false);
    if( RosterTextUtils.isEmpty(content) ) return;

    copyToClipboard(label, content);
  }


  public String getRosterOutput( RenderSettings renderSettings, Selection selection, boolean monospaced )
  {
    return getRosterOutput(renderSettings, selection, monospaced, false);
  }


  /**
   * Renders the loaded roster, or one selection, with the given settings, returning null when
   * nothing is loaded. HTML output embeds a stylesheet picked by print; monospaced affects only
   * non-HTML output.
   */
  public String getRosterOutput( RenderSettings renderSettings, Selection selection, boolean monospaced, boolean print )
  {
    RosterEngine rosterManager = getRosterManager();
    if( !rosterManager.isLoaded() ) return null;

    String css = null;
    // Only HTML output loads a stylesheet; text formats always render with css null.
    if( renderSettings.getOutputFormatOptions() == OutputFormatOptions.HTML )
    {
      try
      {
        if( print )
        {
          css = DataFileIo.loadResourceText("/net/zalberia/res/css/roster_print.css");
        }
        else
        {
          css = DataFileIo.loadResourceText("/net/zalberia/res/css/roster_html.css");
        }
      }
      catch( Exception e )
      {
        // If the stylesheet cannot be read, the error is logged and rendering goes on with css
        // null.
        getZalbeRiaApplication().logError(e);
      }
    }

    String rosterText;
    // A selection renders just that part; otherwise the whole roster is rendered.
    if( selection != null )
    {
      rosterText = TemplateRenderer.renderSelection(rosterManager, selection, css, renderSettings);
    }
    else
    {
      rosterText = TemplateRenderer.renderRoster(rosterManager, css, renderSettings);
    }

    // Plain-text output is passed through AppUtils.formatPlainText when monospaced is asked for;
    // HTML is returned unchanged.
    if( monospaced && renderSettings.getOutputFormatOptions() != OutputFormatOptions.HTML )
    {
      return AppUtils.formatPlainText(rosterText);
    }
    else
    {
      return rosterText;
    }
  }


  /**
   * Replaces the fragment in the services container, with a fragment-open transition and
   * optionally a back-stack entry named by the tag.
   */
  public void showFragment( Fragment fragment, String tag, boolean addToBackStack )
  {
    Log.d("BS_NAV", "++ Show Fragment: " + tag + "(" + fragment.getClass().getSimpleName() + ")");
    // commit, unlike commitAllowingStateLoss, throws after state is saved, so the call is skipped
    // while stopped.
    if( isActivityStopped() )
    {
      Log.d("BS_NAV", "++ Activity Stopped: Do not show fragment");
      return;
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.servicesFragmentContainer, fragment, tag);

    // The tag also names the back-stack entry, so popFragment can return to it by the same tag.
    if( addToBackStack )
    {
      transaction.addToBackStack(tag);
    }

    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.commit();
  }


  public void showImportDataFromLegacyDocumentsActivity()
  {
    Intent intent = new Intent(this, ImportDataFromLegacyDocumentsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }


  public void showManageDataActivity()
  {
    Intent intent = new Intent(this, ManageDataFilesActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }


  /**
   * After a recreation, hands a saved roster path to OpenRosterActivity for loading. Returns true
   * only when that relaunch happens.
   */
  protected boolean restoreSavedRoster( Bundle savedInstanceState )
  {
    // A roster that RosterTextUtils.isComplete reports complete is still in memory, so nothing is
    // restored.
    if( RosterTextUtils.isComplete(getRosterManager()) ) return false;
    if( savedInstanceState == null || !savedInstanceState.containsKey("roster-file") )
    {
      return false;
    }
    Log.d("BS_LOG", "Saved state found");

    // Relaunch open roster activity to load...
    Intent intent = new Intent(this, OpenRosterActivity.class);
    // The whole saved bundle, including the "roster-file" path, travels to OpenRosterActivity as
    // extras.
    intent.putExtras(savedInstanceState);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    return true;
  }


  /**
   * Each async entry point calls this first; when storage is missing, it shows a toast and sends
   * the user to the open-roster screen.
   */
  public boolean isDataSourceAvailable()
  {
    if( getZalbeRiaApplication().isDataSourceAvailable() ) return true;
    showMessageAndOpenRoster("Storage unavailable!");
    return false;
  }


  public boolean isHandlingPermission()
  {
    return permissionPending;
  }


  /**
   * True when the permission is held. Otherwise, with request set and no earlier permanent denial
   * stored, the permission is requested and stays pending until onRequestPermissionsResult.
   */
  public boolean permissionGranted( ListItemAction.Permission permission, boolean request )
  {
    if( checkSelfPermission(permission.getId()) == PackageManager.PERMISSION_GRANTED ) return true;
    if( !request ) return false;
    // The stored denial comes from onRequestPermissionsResult when no rationale was to be shown.
    if( getSharedPreferences("zalberia-shared-preferences", 0)
          .getBoolean("permission-denied-" + permission.getId(), false) ) return false;

    // Set before the request, so isHandlingPermission reports true while the system prompt is
    // open.
    permissionPending = true;
    requestPermissionAgain(permission);
    return false;
  }


  /**
   * Reports true while a fullscreen ad is on screen, or while the loading dialog's task has
   * started but not finished.
   */
  public boolean isLoading()
  {
    if( isFullscreenAdShowing() ) return true;

    // Every loading dialog in this class is shown under the "loading-dialog" tag, so this lookup
    // finds the current one.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("loading-dialog");
    if( fragment == null || !(fragment instanceof LoadingDialogFragment) ) return false;

    LoadingDialogFragment dialogFragment = (LoadingDialogFragment) fragment;
    return dialogFragment.isRunning();
  }


  @Override
  public void onBackPressed()
  {
    // With one or no back-stack entries, back finishes the activity instead of popping the last
    // fragment.
    if( getSupportFragmentManager().getBackStackEntryCount() <= 1 )
    {
      Log.d("BS_NAV", "++ Back Pressed: Finishing activity");
      finish();
    }
    else
    {
      Log.d("BS_NAV", "++ Back Pressed: Popping fragment");
      if( isActivityStopped() )
      {
        Log.d("BS_NAV", "++ Activity Stopped: Do not pop fragment");
        return;
      }
      getSupportFragmentManager().popBackStack();
    }
  }


  public void popFragment( String tag, boolean inclusive )
  {
    Log.d("BS_NAV", "++ Pop Fragment (" + (inclusive ? "include" : "exclude") + "): " + tag);
    if( isActivityStopped() )
    {
      Log.d("BS_NAV", "++ Activity Stopped: Do not pop fragment");
      return;
    }
    // Pops back to the entry named by the tag; inclusive also removes that entry, otherwise flags
    // 0 keep it.
    getSupportFragmentManager().popBackStack(tag, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
  }


  /**
   * Opens AboutActivity on the given tab, optionally showing the purchase option.
   */
  public void showAboutActivity( AboutActivity.AboutTab start, boolean showPurchase )
  {
    // The supporter tab needs a signed-in user; without one, the sign-in screen opens instead.
    if( start == AboutActivity.AboutTab.SUPPORTER && !AppUtils.isSignedIn(this) )
    {
      showSignInActivity();
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("start-tab", start.getId());
    bundle.putBoolean("show-purchase", showPurchase);

    Intent intent = new Intent(this, AboutActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtras(bundle);
    startActivity(intent);
  }


  /**
   * Renews the Google sign-in without user interaction, only for a signed-in user on a device with
   * Play services; otherwise it returns silently.
   */
  public void signInGoogleSilent() throws RosterException
  {
    if( !AppUtils.isSignedIn(this) ) return;

    if( AppUtils.isPlayServicesAvailable(this) )
    {
      signInGoogleSilentPlayServices();
    }
  }


  /**
   * Blocks for up to 20 seconds on the silent sign-in; a timeout or failure clears the stored
   * account and throws.
   */
  public void signInGoogleSilentPlayServices() throws RosterException
  {
    OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(getGoogleApiClient());
    // await blocks the calling thread, so this must run off the UI thread; isDone, not the
    // returned value, decides whether it timed out.
    GoogleSignInResult result = pendingResult.await(20, TimeUnit.SECONDS);
    // On a timeout the request is cancelled and the account cleared before throwing.
    if( !pendingResult.isDone() )
    {
      pendingResult.cancel();
      AppUtils.clearAccount(this);
      throw new RosterException("Failed to sign in with Google.\n\nTimed out!");
    }
    else if( !result.isSuccess() )
    {
      AppUtils.clearAccount(this);
      throw new RosterException("Failed to sign in with Google.\n\n" +
                                result.getStatus().getStatusMessage());
    }

    // On success the ID token is kept in the application and the account is saved through
    // AppUtils.
    GoogleSignInAccount signInAccount = result.getSignInAccount();
    getZalbeRiaApplication().setOpenIdToken(signInAccount.getIdToken());
    AppUtils.saveGoogleAccount(this, signInAccount);
  }


  /**
   * Shows the loaded interstitial for the task. If the task is already finished when the ad
   * closes, the ad's dismissal completes it; otherwise the loading dialog's dismissal does.
   */
  protected void showFullscreenAdFor( final LoadingTask<Void, ?, ?> task )
  {
    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
    {
      @Override
      public void onAdDismissedFullScreenContent()
      {
        Log.d("BS_ADS", "Fullscreen ad dismissed");
        clearFullscreenAd();

        // An unfinished task is left alone here. Once its dialog is dismissed, fullscreenAdShowing
        // is already false, so LoadingDialogFragment.onDismiss completes it.
        if( task != null && task.isFinished() )
        {
          Log.d("BS_ADS", "Fullscreen ad task is finished - calling task.onDismiss()");
          task.completeOnce();
        }
      }


      @Override
      public void onAdFailedToShowFullScreenContent( AdError adError )
      {
        Log.e("BS_ADS", "Fullscreen ad failed to show: " + adError.getMessage());
        clearFullscreenAd();
      }


      @Override
      public void onAdShowedFullScreenContent()
      {
        Log.d("BS_ADS", "Fullscreen ad shown");
        // From this point the loading dialog's dismissal defers completion to the ad's dismissal.
        fullscreenAdShowing = true;
      }
    });

    interstitialAd.show(this);
  }


  /**
   * Empties and hides the advert slot; called before each new ad and safe on layouts without the
   * slot.
   */
  public void removeAd()
  {
    FrameLayout layout = findViewById(R.id.advertLayout);
    if( layout == null ) return;

    layout.removeAllViews();
    layout.setVisibility(View.GONE);
  }
}
