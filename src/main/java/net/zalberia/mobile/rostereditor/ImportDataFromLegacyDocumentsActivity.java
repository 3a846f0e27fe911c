/*
 * Walks the user through granting access to a folder picked in the system document-tree picker,
 * then copies the legacy roster and settings files found there into the app's own data
 * directories. setupLayout fills in the instruction text and wires two buttons: one launches the
 * picker, the other opens a confirmation dialog for declining. onActivityResult resolves the
 * picked tree to rosters and settings folders and starts importDataFromLegacyDocumentsAsync. That
 * method copies the files on a LoadingTask behind a loading dialog. Declining with the box checked
 * and a successful import both write false to the same shared preference before the screen is
 * left.
 */
package net.zalberia.mobile.rostereditor;

import app.datafile.FileCopier;
import app.roster.ErrorEntry;
import util.AppUtils;
import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImportDataFromLegacyDocumentsActivity
        extends ZalbeRiaActivity
{
    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setupLayout below calls super and then looks up views by id, so this layout must contain
        // every id it uses.
        setupLayout(R.layout.activity_legacy_file_access_instructions);
    }

    @Override
    protected void setupLayout(int layout)
    {
        super.setupLayout(layout);

        // Paragraph 1
        TextView p1 = (TextView) findViewById(R.id.paragraph1);
        // fromHtml renders the bold and line-break tags in these strings as styled text.
        p1.setText(AppUtils.fromHtml("Due to changes to the way Android stores your files, " +
                "<b>ZalbeRia needs you to grant permission for it to access your current rosters " +
                "and settings</b> (including your data repositories and favourites). " +
                "<b>You can get back to this screen at any time</b> from the menu on the Manage " +
                "Data screen in the ZalbeRia app." +
                "<br><br>" +
                "<b>Note:</b> This process may look slightly different depending on your device and manufacturer."
        ));

        // Paragraph 2
        TextView p2 = (TextView) findViewById(R.id.paragraph2);
        p2.setText(AppUtils.fromHtml("1) Tap the <b>Grant Permission</b> button at the bottom of this screen."));

        // Paragraph 3
        TextView p3 = (TextView) findViewById(R.id.paragraph3);
        p3.setText(AppUtils.fromHtml("2) Select the <b>Documents</b> folder at the bottom level of your " +
                "device's <b>internal storage or SD card</b>. " +
                "<br><br>" +
                "You may need to enable <b>Show SD card</b> and/or <b>Show internal storage</b> " +
                "from the three-dot menu (top-right), and you may need to <b>choose your SD card " +
                "or internal storage</b> from the hamburger menu (top-left). " +
                "<br><br>" +
                "It should look something like this:"));

        // Paragraph 4
        TextView p4 = (TextView) findViewById(R.id.paragraph4);
        p4.setText(AppUtils.fromHtml("3) Tap the <b>Use This Folder</b> button at the bottom:"));

        // Paragraph 5
        TextView p5 = (TextView) findViewById(R.id.paragraph5);
        p5.setText(AppUtils.fromHtml("4) When prompted, tap <b>Allow</b> to grant permission:"));

        Button btnGrantPermission = (Button) findViewById(R.id.btn_grant_permission);
        btnGrantPermission.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Launches the system folder picker; the outcome arrives later in
                // onActivityResult.
                requestFolderAccess();
            }
        });

        Button btnNotYet = (Button) findViewById(R.id.btn_not_yet);
        btnNotYet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPermissionRationale();
            }
        });
    }

    private void showPermissionRationale()
    {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        View rationale =  layoutInflater.inflate(R.layout.dialog_import_data_from_legacy_documents, null);

        rationale.setPadding(0, AppUtils.dipToPixels(16), 0, 0); // DIPs to Pixels

        TextView message = (TextView) rationale.findViewById(R.id.message);
        message.setText(AppUtils.fromHtml("If you do not grant permission, " +
                        "<b>ZalbeRia will no longer be able to access your current rosters " +
                        "and settings</b> (including data repositories and favourites)." +
                        "\n<br><br>You will need to add your data repositories again and <b>recreate your " +
                        "rosters and favourites from scratch</b>." +
                        "\n<br><br>You can grant permission later from the menu on the Manage Data screen."
        ));

        final CheckBox understandCheckBox = (CheckBox) rationale.findViewById(R.id.checkbox);
        understandCheckBox.setText("I understand, don't ask me again");
        understandCheckBox.setChecked(false);

        // setCancelable(false) means the dialog closes only through its buttons, and NO simply
        // closes it and leaves the user on the instructions.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(rationale)
                .setTitle("Are you sure?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button has already dismissed this dialog, so calling
                        // showPermissionRationale builds a new dialog with the box unchecked
                        // again.
                        if (!understandCheckBox.isChecked())
                        {
                            Toast.makeText(ImportDataFromLegacyDocumentsActivity.this,
                                    "You must check the box to confirm that you understand",
                                    Toast.LENGTH_SHORT)
                                    .show();
                            showPermissionRationale();
                            return;
                        }
                        // commit writes synchronously, so the flag is stored before finish closes
                        // the screen.
                        getApplication()
                                .getSharedPreferences("zalberia-shared-preferences",
                                        Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("import-data-from-external-storage", false)
                                .commit();

                        finish();
                    }
                })
                .setNegativeButton("NO", null)
                .show();
    }

    private void importLegacyDocuments(DocumentFile rosters, DocumentFile settings)
    {
        importDataFromLegacyDocumentsAsync(rosters, settings);
    }

    private void requestFolderAccess()
    {
        Intent requestFolderAccessIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // The same request code is checked in onActivityResult to recognise this picker's result.
        startActivityForResult(requestFolderAccessIntent, 8014);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Any other request code, or a picker closed without choosing a folder, falls to the final
        // else and its "Permission was not granted" toast.
        if (
                requestCode == 8014 &&
                        resultCode == Activity.RESULT_OK)
        {
            // The result data contains a URI for the document or directory that
            // the user selected.

            if (resultData == null)
            {
                Toast.makeText(this,
                        "No folder selected",
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            Uri uri = resultData.getData();

            if (uri == null)
            {
                Toast.makeText(this,
                        "No folder selected",
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // fromTreeUri can return null; that case is handled the same way as the two null
            // checks above.
            DocumentFile path = DocumentFile.fromTreeUri(getApplication(), uri);

            if (path == null)
            {
                Toast.makeText(this,
                        "No folder selected",
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Accepts either the Documents folder holding a ZalbeRia subfolder, or that
            // subfolder itself. Rosters and settings are looked up in whichever applies.
            DocumentFile bsFolder = path.findFile("ZalbeRia");
            DocumentFile rostersFolder;
            DocumentFile settingsFolder;
            if (bsFolder != null)
            {
                rostersFolder = bsFolder.findFile("rosters");
                settingsFolder = bsFolder.findFile("settings");
            }
            else
            {
                rostersFolder = path.findFile("rosters");
                settingsFolder = path.findFile("settings");
            }

            // The import goes ahead when at least one of the two folders exists, and the copy task
            // skips whichever one is passed as null. If neither exists, answering Yes relaunches
            // the picker.
            if (rostersFolder == null && settingsFolder == null)
            {
                new AlertDialog.Builder(this)
                        .setMessage(AppUtils.fromHtml("No ZalbeRia files were found in the folder you selected. " +
                                "<br><br>" +
                                "Make sure you select the <b>Documents</b> folder at the bottom " +
                                "level of your device's <b>internal storage or SD card</b>. " +
                                "<br><br>" +
                                "You may need to enable <b>Show SD card</b> and/or <b>Show internal storage</b> " +
                                "from the three-dot menu (top-right), and you may need to <b>choose your SD card " +
                                "or internal storage</b> from the hamburger menu (top-left)." +
                                "<br><br>" +
                                "Try again?"))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestFolderAccess();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                return;
            }

            importLegacyDocuments(rostersFolder, settingsFolder);

        }
        else
        {
            Toast.makeText(this,
                    "Permission was not granted",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void importDataFromLegacyDocumentsAsync(final DocumentFile rostersFolder,
                                                   final DocumentFile settingsFolder)
    {
        Log.d("BS_NAV", "++ Show Import Legacy Rosters LoadingDialog");
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance("Importing rosters and settings...", false);
        loadingDialog.setTask(new LoadingTask<Void, Void, Void>(loadingDialog)
        {
            @Override
            protected void onTaskComplete()
            {
                // When the task recorded any failure, the preference write, the success toast and
                // returnToOpenRoster are all skipped.
                if (showErrorIfFailed()) return;

                ImportDataFromLegacyDocumentsActivity.this.getApplication()
                        .getSharedPreferences("zalberia-shared-preferences",
                                Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("import-data-from-external-storage",
                                false)
                        .commit();
                Toast.makeText(ImportDataFromLegacyDocumentsActivity.this,
                        "Rosters and settings successfully imported", Toast.LENGTH_SHORT)
                        .show();
                returnToOpenRoster();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // Destination directory taken from the app's data source; copied files keep their
                // source names.
                File rostersFolder2 = new File(getDataSource().getRosterDir());

                if (rostersFolder != null)
                {
                    for (DocumentFile file : rostersFolder.listFiles())
                    {
                        // Entries with no name, and all directories, are skipped, so subfolders
                        // are not copied.
                        if (file.getName() == null
                                || file.isDirectory())
                            continue;

                        try
                        {
                            InputStream is = getContentResolver()
                                    .openInputStream(file.getUri());

                            File outFile = new File(rostersFolder2, file.getName());

                            FileCopier.copy(is, outFile,
                                    false, false);

                            // Carries the source file's modification time over to the copy.
                            outFile.setLastModified(file.lastModified());
                        }
                        catch (IOException e)
                        {
                            // A failing file is logged, marks the task as failed and is recorded
                            // with its URI, then the loop continues, so one bad file does not stop
                            // the rest.
                            getZalbeRiaApplication().logError(e);
                            setFailed(true);
                            getErrors().add(new ErrorEntry(
                                    file.getUri().toString(), e));
                        }
                    }
                }

                File settingsFolder2 =
                        new File(getDataSource().getSettingsDir());

                // Same copy loop as for rosters, writing into the settings directory, with the
                // same handling of skipped entries and failures.
                if (settingsFolder != null)
                {
                    for (DocumentFile file : settingsFolder.listFiles())
                    {
                        if (file.getName() == null
                                || file.isDirectory())
                            continue;

                        try
                        {
                            InputStream is = getContentResolver()
                                    .openInputStream(file.getUri());

                            File outFile = new File(settingsFolder2, file.getName());

                            FileCopier.copy(is, outFile,
                                    false, false);

                            outFile.setLastModified(file.lastModified());
                        }
                        catch (IOException e)
                        {
                            getZalbeRiaApplication().logError(e);
                            setFailed(true);
                            getErrors().add(new ErrorEntry(
                                    file.getUri().toString(), e));
                        }
                    }
                }

                // Results reach onTaskComplete through setFailed and getErrors rather than through
                // this return value.
                return null;
            }
        });
        // The task runs as part of the loading dialog once it is shown under this fragment tag.
        loadingDialog.show(getSupportFragmentManager(), "loading-dialog");
    }
}
