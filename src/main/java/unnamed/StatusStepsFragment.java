/*
 * Shows one status's ordered steps and lets the user rename the status, add, open, delete and
 * drag-reorder its steps, save it, or delete the whole status. Edits go straight into shared
 * static state (Status.currentStatus, Status.currentSteps, StepFlags and this class's static
 * fields), which StepDetailActivity is started against. Server work runs in the AsyncTask
 * subclasses: onPreExecute locks the controls, doInBackground calls one of the request methods and
 * then StatusFragment.loadStatuses, and onPostExecute unlocks the controls and shows a result
 * dialog whose OK button leaves the screen. Each request method builds an XML request, AES/CBC
 * encrypts it, wraps it with BytesCodec, sends it over a socket and reads one line. The method
 * returns 0 when that line holds the ok result and 1 for any other reply or for any exception, and
 * it mirrors this in lastOpOk.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.profile.Profile;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.StatusStep;
import org.linphone.StepDetailActivity;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.ui.DragNDropListView;

public class StatusStepsFragment extends Fragment implements OnItemClickListener {

    public TextView windowHeading;
    public EditText statusNameField;
    public Context context;

    /**
     * Step that StepDetailActivity is opened for. onItemClick sets it to the list's own object,
     * the description click sets it to a copy, and the add-step paths set it to a new StatusStep
     * that is already appended to the list.
     */
    public static StatusStep currentStep;
    /**
     * The step whose row was clicked; unlike currentStep it always refers to the list's own
     * object.
     */
    public static StatusStep selectedStep;
    /**
     * Name the status had when this screen last resumed. renameStatusOnServer always sends it as
     * oldName, sendStatusToServer sends it only when the name differs, and a successful save
     * clears it.
     */
    public static String oldStatusName = "";
    /**
     * Set to true whenever a new step is appended just before StepDetailActivity is opened; no
     * code here sets it back.
     */
    public static boolean stepAdded;
    /**
     * Mirrors the last server call: true only when the reply contained the ok result. It is set to
     * false on failure, on an exception, when a save finds no steps, and at the start of a save or
     * a name edit.
     */
    public static boolean lastOpOk;
    public ArrayAdapter<StatusStep> stepsAdapter;
    /**
     * Whether the current edits are on the server. A name change, a step delete or add, or a
     * reorder clears it, and a successful SaveStatusTask sets it.
     */
    public boolean saved;

    public View rootView;
    /**
     * While true, the next text change in the name field counts as the initial fill and does not
     * enable Save; it is cleared on that change, so only one change is skipped.
     */
    public boolean suppressNameWatch;

    public EditText nameInput;

    public Typeface arial;
    public TextView saveButton;

    /**
     * Reassigned in getView for every row that is bound, so it holds the most recently bound row's
     * image, or null before any row is shown, which is why lock and unlock check it.
     */
    public ImageView deleteStepImage;
    public TextView editNameButton;

    /**
     * Renames the selected status on the server
     */
    public class RenameStatusTask extends
            AsyncTask<Void, Void, Void> {

        /**
         * 0 when renameStatusOnServer saw the ok result, 1 for any other outcome.
         */
        public int result;

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the worker thread; the status list is reloaded whether or not the rename
            // succeeded.
            result = renameStatusOnServer();
            StatusFragment.loadStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void voids) {

            // Unlocked before any isAdded check, so the controls recover even when no message is
            // shown.
            unlockButtons();

            // A screen left while the request ran shows no message.
            if (result == 0) {
                if (isAdded()) {
                    showMessageDialog(getString(R.string.message_status_renamed_successfully));
                }
                // Set even after the fragment is detached, so the flag follows the server result
                // rather than the screen.
                unnamed.Status.nameChanged = true;
            } else if (isAdded()) {
                showMessageDialog(getString(R.string.message_status_renaming_unsuccessful));
            }
        }

        @Override
        public void onPreExecute() {

            // onPreExecute runs on the UI thread before doInBackground, so Save and Edit Name
            // cannot start a second request while this one is in flight.
            lockButtons();

        }

    }

    /**
     * Deletes the currently selected status on the server
     */
    public class DeleteStatusTask extends
            AsyncTask<Void, Void, Void> {

        public int result;

        @Override
        public Void doInBackground(Void... params) {
            // removeStatus takes the status out of StatusFragment.statuses before it contacts the
            // server, and the reload that follows runs whatever the result.
            result = removeStatus(getActivity());
            StatusFragment.loadStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void v) {

            unlockButtons();

            // A screen left while the request ran shows no message.
            if (!isAdded()) {
                return;
            }

            // Both messages use showMessageDialog, whose OK button pops this screen, so the user
            // leaves after success and after failure alike.
            if (result == 0) {
                showMessageDialog(getString(R.string.message_delete_status_success));
            } else {
                showMessageDialog(getString(R.string.message_delete_status_not_success));
            }
        }

        @Override
        public void onPreExecute() {
            lockButtons();
        }
    }

    /**
     * Keeps the statuses in sync and fresh
     */
    public class RefreshStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {

            // Reloads the statuses on the worker thread; no UI work follows.
            StatusFragment.loadStatuses(getActivity());

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
        }
    }

    /**
     * Saves the changes to the selected status on the server
     */
    public class SaveStatusTask extends AsyncTask<Void, Void, Void> {

        /**
         * Defaults to 0. When there are no steps the request is skipped and 0 stays, so the reload
         * below still runs even though nothing was sent.
         */
        public int result;
        /**
         * Filled in onPreExecute on the UI thread, because hasSteps may show a dialog and
         * doInBackground cannot touch the UI.
         */
        public boolean hasSteps;

        @Override
        public Void doInBackground(Void... params) {

            if (hasSteps) {
                result = sendStatusToServer(getActivity());
            }

            // The reload runs after a successful save, or when the save was skipped for lack of
            // steps.
            if (result == 0)
                StatusFragment.loadStatuses(getActivity());

            return null;
        }

        @Override
        public void onPostExecute(Void v) {

            unlockButtons();

            // hasSteps has already shown its own message, so no other dialog appears and the saved
            // flags stay as they were.
            if (!hasSteps) {
                return;
            }

            // A successful save marks the status as stored: it is no longer new, its name counts
            // as sent, and the step flags record a saved, non-new step.
            if (result == 0) {
                saved = true;
                unnamed.Status.isNewStatus = false;
                unnamed.Status.nameChanged = true;
                StepFlags.stepNew = false;
                StepFlags.stepSaved = true;
                // A screen left while the request ran shows no message.
                if (!isAdded()) {
                    return;
                }
                // A task made with the no-argument constructor has a null target and takes the
                // plain dialog, which pops this screen on OK.
                if (nextTarget != null) {
                    showMessageDialogThenNavigate(getString(R.string.message_status_saved_successfully), nextTarget, nextArgs, navigateAfter);
                } else {
                    showMessageDialog(getString(R.string.message_status_saved_successfully));
                }
            } else if (isAdded()) {
                showMessageDialog(getString(R.string.message_add_status_not_success));
            }
        }

        /**
         * Navigation requested by saveStatusThenNavigate; it is used only after a successful save.
         */
        public FragmentsAvailable nextTarget;
        public Bundle nextArgs;
        public boolean navigateAfter;

        @Override
        public void onPreExecute() {

            lockButtons();
            // Evaluated here rather than in doInBackground because it may show a dialog, which
            // must happen on the UI thread.
            hasSteps = hasSteps();
        }

        public SaveStatusTask() {
        }

        public SaveStatusTask(FragmentsAvailable next, Bundle args, boolean proceed) {
            nextTarget = next;
            nextArgs = args;
            navigateAfter = proceed;
        }

    }

    /**
     * Lock the navigation buttons "save" "edit name" and "delete step"
     */
    public void lockButtons() {

        // saveButton and editNameButton are assigned in onCreateView, so this must not run before
        // the view exists.
        saveButton.setEnabled(false);
        if (deleteStepImage != null) {
            deleteStepImage.setEnabled(false);
        }
        editNameButton.setEnabled(false);
    }

    /**
     * Unlock the navigation buttons "save" "edit name" and "delete step" when a server request has finished
     */
    public void unlockButtons() {

        // Called from each task's onPostExecute once its request has finished, whatever the
        // result.
        saveButton.setEnabled(true);
        if (deleteStepImage != null) {
            deleteStepImage.setEnabled(true);
        }
        editNameButton.setEnabled(true);
    }

    /**
     * Display a message dialog with a single button
     *
     * @param msg to be displayed
     */
    public void showMessageDialog(String msg) {

        // The dialog cannot be cancelled, so OK is the only way out. OK clears activeFragment and
        // pops the back stack, which means every message shown this way also leaves the screen.
        AlertDialog messageDialog = new AlertDialog.Builder(getActivity())
                .create();
        messageDialog.setCancelable(false);
        messageDialog.setMessage(msg);
        messageDialog.setButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        ((RootMainActivity) getActivity()).activeFragment = null;
                        getParentFragmentManager().popBackStack();
                    }
                });

        messageDialog.show();
    }

    /**
     * Display a message dialog and on closing navigate to to the requested fragment
     *
     * @param msg      message to be displayed
     * @param target   fragment to navigate to - null if fragment navigation is not required
     * @param args     arguments to the fragment
     * @param navigate true if navigation to the target fragment is required
     */
    public void showMessageDialogThenNavigate(String msg, final FragmentsAvailable target, final Bundle args, final boolean navigate) {

        // Like showMessageDialog, except that a non-null target opens that fragment with args
        // instead of popping the back stack.
        AlertDialog messageDialog = new AlertDialog.Builder(getActivity())
                .create();
        messageDialog.setCancelable(false);
        messageDialog.setMessage(msg);
        messageDialog.setButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // target is final and captured by the listener, so the choice is fixed
                        // when the dialog is built.
                        if (target != null) {
                            ((RootMainActivity) getActivity()).showFragment(target, args);
                        } else {
                            ((RootMainActivity) getActivity()).activeFragment = null;
                            getParentFragmentManager().popBackStack();
                        }
                    }
                });

        messageDialog.show();
    }

    /**
     * Ensure that at least one step exists before allowing the save trigger
     *
     * @return true if there is at least one step, false otherwise
     */
    public boolean hasSteps() {

        boolean hasSteps = true;

        // Counts Status.currentStatus.steps. This dialog's OK only dismisses it, so the user stays
        // on the screen to add a step.
        if (Status.currentStatus.steps.size() == 0) {

            // Uses the context field captured in onCreateView; if called before onCreateView,
            // context is still unset.
            AlertDialog messageDialog = new AlertDialog.Builder(context)
                    .create();
            messageDialog.setCancelable(false);
            messageDialog.setMessage(getString(R.string.message_no_step));
            messageDialog.setButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            return;
                        }
                    });

            messageDialog.show();
            hasSteps = false;
            lastOpOk = false;
        }
        return hasSteps;
    }

    /**
     * Show a dialog to prompt the user to enter a new name for the status; on confirm the name is stored
     * and, for an existing status, sent to the server
     */
    public void showEditNameDialog() {

        // A new EditText is made on each call, prefilled with Status.currentStatusName, so a
        // cancelled edit leaves no trace.
        nameInput = new EditText(getActivity(), null);
        nameInput.setText(Status.currentStatusName);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.enter_new_status_name));
        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // On OK the typed text becomes both currentStatusName and
                        // currentStatus.name. Setting the statusName view then fires the name
                        // TextWatcher, which writes the same text back and enables Save unless
                        // suppressNameWatch is set.
                        Status.currentStatusName = nameInput.getText().toString();
                        Status.currentStatus.name = Status.currentStatusName;
                        ((TextView) rootView.findViewById(R.id.statusName))
                                .setText(Status.currentStatus.name);

                        // A rename request goes out only for a status already on the server and
                        // only when nameChanged is set; a new status carries its name in its first
                        // save.
                        if (!Status.isNewStatus) {

                            if (Status.nameChanged) {

                                new RenameStatusTask().execute();
                            }
                        }

                        dialog.dismiss();
                        // Cleared right after the task is started; the task's onPostExecute runs
                        // later and sets it to true again on success.
                        Status.nameChanged = false;

                        return;
                    }
                });
        alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        return;
                    }
                });
        alert.setView(nameInput);

        alert.show();
    }

    /**
     * Prepare a status object to be sent to the server for renaming
     *
     * @return integer variable representing the resulting state of the mob request
     */
    public int renameStatusOnServer() {

        //create the request, initiate, send the request and handle the server response
        Socket s = null;
        // Returns 0 only when the reply holds the ok result; any exception, including a failed
        // connect or a missing reply line, returns 1.
        DataInputStream in = null;
        DataOutputStream out = null;
        try {

            //if the action is set status, the use the oldStatusName to set name of old status
            String mobRequest = "<request><auth><user>" + Profile.getUsername(getActivity()) + "</user><password>" +
                    Profile.getPassword(getActivity()) + "</password></auth>" +
                    "<action><name>setMyStatus</name><data>" +
                    "<myStatus><name>" + AbstractLoginFragment.encode(Status.currentStatusName) + "</name>" +
                    "<oldName>" + oldStatusName + "</oldName>" +
                    "<active>" + Status.currentStatus.active + "</active>";

            // Steps go out in list order, each with its own index field. The name is passed
            // through encode, but oldName and the step fields here are inserted as they are.
            for (int i = 0; i < Status.currentStatus.steps.size(); i++) {

                mobRequest += "<step>" +
                        "<index>" + Status.currentStatus.steps.get(i).index + "</index>" +
                        "<details>";
                //if greeting Yes, then include only the voicemail details, else dial only
                if (!Status.currentStatus.steps.get(i).voicemail.enabled.equals("yes")) {

                    // The dial branch is taken unless voicemail.enabled equals "yes" exactly; the
                    // test is case-sensitive, so "Yes" also gets a dial element.
                    mobRequest +=
                            "<dial><ringTime>" + Status.currentStatus.steps.get(i).dial.ringTime + "</ringTime>" +
                                    "<deskAndSoft>" + Status.currentStatus.steps.get(i).dial.deskphone + "</deskAndSoft>" +
                                    "<mobile>" + Status.currentStatus.steps.get(i).dial.mobile + "</mobile>";

                    // One otherNum element per number, in list order; an empty list adds none.
                    for (int j = 0; j < Status.currentStatus.steps.get(i).dial.otherNumbers.size(); j++) {
                        mobRequest += "<otherNum>" +
                                Status.currentStatus.steps.get(i).dial.otherNumbers.get(j) +
                                "</otherNum>";
                    }

                    mobRequest += "<callScreening>" +
                            Status.currentStatus.steps.get(i).dial.callScreening +
                            "</callScreening>" +
                            "</dial>";
                } else {

                    mobRequest +=
                            "<vm><greeting>" + Status.currentStatus.steps.get(i).voicemail.greeting + "</greeting></vm>";
                }

                mobRequest += "</details></step>";
            }
            mobRequest += "</myStatus></data></action></request>";

            //create the encrypted message
            String encryptionKey = "REPLACE_WITH_KEY";
            // At most 16 key bytes are copied. A shorter key leaves the rest of the array at zero
            // and a longer one is cut, so the AES key is 128 bits.
            byte[] key = encryptionKey.getBytes("UTF-8");
            byte[] truncatedkey = new byte[16];
            System.arraycopy(key, 0, truncatedkey, 0,
                    Math.min(key.length, truncatedkey.length));

            // UTF-8 turns non-ASCII characters into several bytes before PKCS5 padding rounds up
            // to a multiple of 16, so 100 input bytes become 112 bytes of ciphertext.
            byte[] input = mobRequest.getBytes("UTF-8");

            SecretKeySpec skey = new SecretKeySpec(truncatedkey, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

            c.init(Cipher.ENCRYPT_MODE, skey, ivParamSpec);
            byte[] encryptedValue = c.doFinal(input);

            // The ciphertext is turned into text with BytesCodec and wrapped in an outer request
            // element holding only an encrypt element.
            String encryptedRequest = "<request><encrypt>" +
                    BytesCodec
                            .encode(encryptedValue)
                    + "</encrypt></request>";

            // No connect timeout is set here, so the worker thread waits for as long as the socket
            // connect takes. parseInt of the literal gives the port number.
            s = new Socket(Profile.getServerAddress(getActivity()).trim(), Integer.parseInt("13134"));

            out = new DataOutputStream(s.getOutputStream());
            in = new DataInputStream(s.getInputStream());

            // writeBytes sends only the low eight bits of each character, so this relies on the
            // wrapped text being single-byte characters.
            out.writeBytes(encryptedRequest);

            // Reads up to the first line break. If the server closes without sending a line,
            // readLine returns null, the substring throws, and the method returns 1.
            String mobResponse = in.readLine();
            // Cuts 10 characters from the front and 11 from the end. A 50-character line leaves 40
            // characters after the first cut and 29 after the second.
            mobResponse = mobResponse.substring(10);
            mobResponse = mobResponse.substring(0, mobResponse.length() - 11);
            // Only a reply with an encrypt element is decrypted; any other reply is searched for
            // the ok result as it is.
            if (mobResponse.contains("<encrypt>")) {

                // "<encrypt>" is 9 characters and "</encrypt>" is 10, so these cuts leave just the
                // encoded ciphertext.
                mobResponse = mobResponse.substring(9);
                mobResponse = mobResponse.substring(0, mobResponse.length() - 10);

                byte[] iv1 = new byte[16];
                byte[] key1 = BytesCodec.decode(mobResponse);

                // The same Cipher object is initialised again for decryption, with the same
                // 16-byte key and a new 16-byte IV array.
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncatedkey, "AES"), new IvParameterSpec(iv1));
                byte[] decrypted = c.doFinal(key1);

                // new String uses the platform default charset, which is UTF-8 on Android.
                mobResponse = new String(decrypted);


            }


            // Success is a plain substring test on the reply text.
            if (mobResponse.contains("<result>ok</result>")) {

                lastOpOk = true;
                return 0;

            } else {
                lastOpOk = false;
                return 1;
            }

        } catch (UnknownHostException e) {

            lastOpOk = false;
            return 1;

        } catch (Exception e) {

            lastOpOk = false;
            return 1;

        } finally {

            // If the connect failed, s and the streams are still null; the resulting
            // NullPointerException is swallowed by the empty catch, so the return value set above
            // stands.
            try {

                s.close();
                in.close();
                out.close();

            } catch (Throwable t) {
            }
        }
    }

    /**
     * Starts saving the current status on the server
     */
    public void saveStatus() {

        // lastOpOk is reset before the task starts, so a true value left by an earlier call is not
        // read while this save runs. THREAD_POOL_EXECUTOR lets the task run beside other
        // AsyncTasks instead of queueing behind them on the serial default executor.
        lastOpOk = false;
        new SaveStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void[]) null);
    }

    /**
     * Starts saving the current status on the server and navigates afterwards if requested
     *
     * @param target   fragment to navigate to if the request is successful. set null to pass this step
     * @param nxtArgs  arguments to the fragment navigated to
     * @param navigate whether navigation should be attempted
     */
    public void saveStatusThenNavigate(final FragmentsAvailable target, final Bundle nxtArgs, final boolean navigate) {

        // Same as saveStatus; the target, arguments and flag are handed to the task and used only
        // after a successful save.
        lastOpOk = false;
        new SaveStatusTask(target, nxtArgs, navigate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void[]) null);
    }

    @Override
    public void onResume() {
        // Runs on each return to the screen, including after StepDetailActivity closes, so edited
        // steps are redrawn and the rename baseline is captured again.
        super.onResume();

        ((RootMainActivity) getActivity()).isSavingChanges = false;

        ((TextView) rootView.findViewById(R.id.saveStatus)).setTypeface(arial);
        ((TextView) rootView.findViewById(R.id.editStatusNameButton)).setTypeface(arial);
        ((TextView) rootView.findViewById(R.id.delStatus)).setTypeface(arial);
        ((Button) rootView.findViewById(R.id.addStepButton)).setTypeface(arial);

        // The label is optional in the layout, so it is styled only when present.
        TextView addStepLabel = (TextView) rootView.findViewById(R.id.addNewStepLabel);
        if (addStepLabel != null) {
            addStepLabel.setTypeface(arial);
        }

        // saved mirrors Status.nameChanged, and oldStatusName is set to the current name, which
        // renameStatusOnServer and sendStatusToServer send as oldName.
        saved = Status.nameChanged;
        oldStatusName = Status.currentStatus.name;

        // Save is enabled only while nameChanged is false, which is the same condition under which
        // saved is false.
        if (!Status.nameChanged) {
            ((TextView) rootView.findViewById(R.id.saveStatus)).setEnabled(true);
        } else {
            ((TextView) rootView.findViewById(R.id.saveStatus)).setEnabled(false);
        }

        ((ArrayAdapter<?>) ((ListView) rootView.findViewById(R.id.frSIPStepsList)).getAdapter()).notifyDataSetChanged();

        ((RootMainActivity) getActivity()).selectSettingsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For an existing status, the setText that loads the stored name is the one change
        // skipped, so opening the screen does not enable Save. For a new status, even that first
        // fill enables Save.
        if (Status.isNewStatus) {
            suppressNameWatch = false;
        } else {
            suppressNameWatch = true;
        }

        // Loads the typeface from the app assets each time the view is created; it is applied here
        // and again in onResume.
        arial = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");

        rootView = inflater.inflate(R.layout.activity_steps, container, false);

        windowHeading = (TextView) rootView.findViewById(R.id.windowHeading);

        // New status gives the add heading. Otherwise an editable value of "yes", in any case,
        // gives the edit heading, and any other value gives the view heading.
        if (Status.isNewStatus) {
            windowHeading.setText(getString(R.string.message_add_status_screen_header));
        } else {

            if (Status.currentStatus.editable.equalsIgnoreCase("yes")) {
                windowHeading.setText(getString(R.string.status_edit_status));
            } else {
                windowHeading.setText(getString(R.string.message_view_status_screen_header));
            }

        }

        // Captured for the hasSteps dialog and for inflating list rows.
        context = getActivity();

        ((RootMainActivity) getActivity()).isSavingChanges = false;

        statusNameField = (EditText) rootView.findViewById(R.id.statusName);
        statusNameField.setTypeface(arial);

        // A status that is not editable has its name field disabled, but the list and the other
        // buttons are still wired below.
        if (!Status.currentStatus.editable.equalsIgnoreCase("yes")) {
            statusNameField.setEnabled(false);
        }

        statusNameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Every keystroke writes straight into both statics, so an unsaved name edit is
                // already in the shared status object before any save.
                Status.currentStatus.name = s.toString();
                Status.currentStatusName = Status.currentStatus.name;


                if (!suppressNameWatch) {

                    saved = false;

                    ((TextView) rootView.findViewById(R.id.saveStatus))
                            .setEnabled(true);
                } else {
                    suppressNameWatch = false;
                }

            }

        });

        ((TextView) rootView.findViewById(R.id.statusNameLabel))
                .setTypeface(arial);
        ((TextView) rootView.findViewById(R.id.windowHeading))
                .setTypeface(arial);

        // Html.fromHtml renders any markup or entities in the stored name, and the watcher above
        // then writes that rendered text back into currentStatus.name.
        statusNameField.setText(Html.fromHtml(Status.currentStatusName));

        // The screen's own class handles item clicks through onItemClick; rows also have their own
        // description listener below.
        ListView l = (ListView) rootView.findViewById(R.id.frSIPStepsList);
        l.setOnItemClickListener(this);
        // Backed by Status.currentSteps. The simple_list_item_1 layout is given to the
        // constructor, but getView inflates steps_list_item for new rows and ignores the default.
        stepsAdapter = new ArrayAdapter<StatusStep>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1,
                Status.currentSteps) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused as they are, so every listener and image below is set
                // again on each bind, because the position captured by the listeners changes.
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.steps_list_item, null);
                }

                final StatusStep step = getItem(position);
                if (step != null) {

                    TextView nameTextView = (TextView) row
                            .findViewById(R.id.statusname);
                    if (nameTextView != null) {
                        // step.toString() fills the step_num_heading format string, and the result
                        // is bolded through Html.
                        nameTextView.setText(Html
                                .fromHtml(
                                        "<b>" + String.format(
                                                getString(R.string.step_num_heading),
                                                step.toString()) + "</b>"));
                        nameTextView.setTypeface(arial);
                    }

                    TextView description = (TextView) row
                            .findViewById(R.id.description);
                    description.setTypeface(arial);
                    // A description tap opens the detail screen with a copy of the step and sets
                    // StepFlags.stepNew to whether the status itself is new.
                    description.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            selectedStep = getItem(position);

                            currentStep = new StatusStep(selectedStep);

                            StepFlags.stepNew = Status.isNewStatus;

                            startActivity(new Intent(getActivity(), StepDetailActivity.class));
                        }
                    });

                    deleteStepImage = (ImageView) row
                            .findViewById(R.id.deleteStep);

                    if (Status.currentStatus.editable.equalsIgnoreCase("yes")) {

                        // Only editable statuses get a working delete control on each row.
                        deleteStepImage
                                .setImageResource(R.drawable.cancel_override);
                        deleteStepImage.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Uses the position captured when the row was bound and removes
                                // from Status.currentStatus.steps.
                                Status.currentStatus.steps.remove(position);
                                // The steps after it move up, so they are numbered again.
                                for (int i = 0; i < Status.currentStatus.steps.size(); i++) {
                                    // Deleting the first of three steps leaves two steps with
                                    // indexes "1" and "2".
                                    Status.currentStatus.steps.get(i).index = "" + (i + 1);
                                }

                                // Deleting a step marks the status unsaved and enables Save, but
                                // nothing is sent until Save is pressed.
                                saved = false;

                                ((TextView) rootView
                                        .findViewById(R.id.saveStatus))
                                        .setEnabled(true);

                                stepsAdapter.notifyDataSetChanged();
                                stepsAdapter.notifyDataSetInvalidated();

                            }
                        });
                    } else {

                        // The image and its listener are both cleared, so a row of a non-editable
                        // status shows no delete control and ignores taps.
                        deleteStepImage.setOnClickListener(null);
                        deleteStepImage.setImageDrawable(null);
                    }

                    String stepLabel;
                    // Voicemail steps get one sentence built from the greeting; other steps list
                    // what rings.
                    if (step.voicemail.enabled.equalsIgnoreCase("yes")) {

                        stepLabel = "Go to Voicemail with";

                        // A greeting longer than one character that is not "No" in any case is
                        // capitalised. "busy" gives "Go to Voicemail with Busy greeting.", while
                        // "No" or an empty greeting gives "Go to Voicemail without greeting."
                        if (step.voicemail.greeting.length() > 1 && !step.voicemail.greeting.equalsIgnoreCase("No")) {
                            String temp = "" + step.voicemail.greeting.charAt(0);

                            stepLabel += " " + temp.toUpperCase()
                                    + step.voicemail.greeting.substring(1,
                                    step.voicemail.greeting.length())
                                    + " greeting";
                        } else {
                            stepLabel += "out greeting";
                        }

                        stepLabel += ".";
                    } else {

                        // Dial steps start from "Ring" and add each enabled target.
                        stepLabel = new String("Ring");

                        if (step.dial.deskphone
                                .equalsIgnoreCase("yes")) {
                            stepLabel += " Deskphone";
                        }

                        if (step.dial.mobile.equalsIgnoreCase("yes")) {
                            // "Ring" is 4 characters, so a length over 4 means a target was
                            // already added and a comma is needed. With deskphone and mobile both
                            // "yes" the text is "Ring Deskphone, Mobile Number".
                            stepLabel += (stepLabel.length() > 4 ? "," : "")
                                    + " Mobile Number";
                        }

                        if (step.dial.otherNumbers.size() > 0) {

                            stepLabel += (stepLabel.length() > 4 ? "," : "")
                                    + " Other number(s): ";
                            // Three numbers A, B and C give "A, " then "B", then " and C", for "A,
                            // B and C". Four numbers give "A, B, C and D".
                            int i = step.dial.otherNumbers.size();

                            for (int k = 0; k < i; k++) {

                                // Lists of one or two numbers are written whole on the first pass
                                // and the loop stops there.
                                if (i == 1) {
                                    stepLabel += step.dial.otherNumbers.get(0);
                                    break;
                                }

                                if (i == 2) {
                                    stepLabel += step.dial.otherNumbers.get(0)
                                            + " and " +
                                            step.dial.otherNumbers.get(1);
                                    break;
                                }

                                if (k != i - 1) {
                                    stepLabel += step.dial.otherNumbers.get(k) + (k != i - 2 ? ", " : "");
                                } else {
                                    stepLabel += " and " +
                                            step.dial.otherNumbers.get(k);
                                }


                            }

                        }

                        if (step.dial.callScreening
                                .equalsIgnoreCase("yes")) {

                            stepLabel += " with call screening";
                        }

                        // An empty ring time adds nothing. With ring time "20" the example above
                        // ends as "Ring Deskphone, Mobile Number for 20 seconds."
                        if (step.dial.ringTime.length() > 0) {
                            stepLabel += " for " + step.dial.ringTime + " seconds.";
                        }
                    }
                    description.setText(stepLabel);
                }

                return row;

            }
        };
        l.setAdapter(stepsAdapter);

        // Offered only when the view is created for a new status that has no steps yet.
        if (Status.isNewStatus && Status.currentStatus.steps.size() < 1) {

            AlertDialog.Builder addStepDialog = new AlertDialog.Builder(getActivity());
            addStepDialog.setTitle(getString(R.string.question_add_step));
            addStepDialog.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            currentStep = new StatusStep();

                            // The step count is checked again when the user answers. If the last
                            // index is not a number, the new step keeps whatever index StatusStep
                            // sets on construction.
                            if (Status.currentStatus.steps.size() > 0) {
                                try {
                                    currentStep.index = ""
                                            + (Integer
                                            .parseInt(Status.currentStatus.steps
                                                    .get(Status.currentStatus.steps
                                                            .size() - 1).index) + 1);
                                } catch (NumberFormatException e) {
                                }

                            } else {
                                currentStep.index = "" + 1;
                            }

                            // Appended to the status before the detail screen opens, so the new
                            // step is already in the list there.
                            Status.currentStatus.steps.add(currentStep);
                            stepAdded = true;

                            startActivity(new Intent(getActivity(), StepDetailActivity.class));
                        }
                    });
            addStepDialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    return;
                                }
                            })
                    .show();

        }

        saveButton = (TextView) rootView.findViewById(R.id.saveStatus);

        if (saveButton != null) {
            // The null check guards a layout without a Save control, but lockButtons and
            // unlockButtons call saveButton without such a check.
            saveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    saveStatus();
                }
            });
        }

        ((Button) rootView.findViewById(R.id.addStepButton))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.println(Log.ERROR, "I'm in add step block", "ok");

                        // The index is one more than the size of Status.currentSteps, so two
                        // existing steps give "3". The step is appended before the detail screen
                        // opens.
                        currentStep = new StatusStep();
                        stepAdded = true;
                        currentStep.index = ""
                                + (Status.currentSteps.size() + 1);
                        Status.currentSteps.add(currentStep);

                        saved = false;

                        startActivity(new Intent(getActivity(), StepDetailActivity.class));
                    }
                });

        // saved starts false for a new fragment instance and is true here only if the view is
        // rebuilt after a successful save.
        if (saved) {

            ((TextView) rootView.findViewById(R.id.saveStatus)).setEnabled(false);
        }

        rootView.findViewById(R.id.delStatus).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.println(Log.VERBOSE, "It is",
                                Status.currentStatus.removable);

                        // Lowercases the removable value and tests for "yes" anywhere in it, so
                        // "YES" passes. The enable check further down uses equalsIgnoreCase
                        // instead.
                        if (Status.currentStatus.removable.toLowerCase()
                                .contains("yes")) {

                            AlertDialog confirmStatusDelete = new AlertDialog.Builder(
                                    getActivity()).create();
                            confirmStatusDelete.setCancelable(false);
                            confirmStatusDelete.setMessage(getString(R.string.message_delete_status));
                            confirmStatusDelete.setButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                            // A new status was never sent, so it is only removed
                                            // from the local list, currentStatus is set to null
                                            // and the screen is closed without a request.
                                            if (Status.isNewStatus) {
                                                StatusFragment.statuses
                                                        .remove(Status.currentStatus);

                                                Status.currentStatus = null;

                                                dialog.dismiss();
                                                ((RootMainActivity) getActivity()).activeFragment = null;
                                                getParentFragmentManager().popBackStack();

                                            } else {

                                                // A stored status is deleted through
                                                // DeleteStatusTask, whose result dialog closes the
                                                // screen.
                                                new DeleteStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                        (Void[]) null);
                                                dialog.dismiss();
                                            }

                                        }
                                    });
                            // The second, negative button is labelled with a fixed "No" instead of
                            // a string resource.
                            confirmStatusDelete.setButton2("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                            dialog.dismiss();
                                            return;
                                        }
                                    });

                            confirmStatusDelete.show();

                        } else {

                            AlertDialog cannotDeleteStatus = new AlertDialog.Builder(
                                    getActivity()).create();
                            cannotDeleteStatus.setCancelable(false);
                            cannotDeleteStatus.setMessage(getString(R.string.message_cannot_delete_status));
                            cannotDeleteStatus.setButton(
                                    getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                            dialog.dismiss();
                                            return;
                                        }
                                    });

                            cannotDeleteStatus.show();
                        }
                    }
                });

        // The delete control is disabled unless removable equals "yes" in any case.
        if (!Status.currentStatus.removable.equalsIgnoreCase("yes")) {
            rootView.findViewById(R.id.delStatus).setEnabled(false);
        }

        editNameButton = (TextView) rootView
                .findViewById(R.id.editStatusNameButton);
        editNameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // showEditNameDialog returns as soon as the dialog is shown, so for a stored
                // status the refresh below starts before the user confirms or cancels.
                lastOpOk = false;

                showEditNameDialog();

                if (!Status.isNewStatus) {

                    new RefreshStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void[]) null);
                }
            }
        });

        // Drag-and-drop reordering is wired only when the layout's list is a DragNDropListView.
        if (l instanceof DragNDropListView) {

            DragNDropListView mDrop = ((DragNDropListView) l);
            mDrop.setDropListener(new DropListener() {
                @Override
                public void onDrop(int from, int to) {
                    // Dropping a row where it started only redraws it; Save and saved are left
                    // unchanged.
                    if (from == to) {
                        stepsAdapter.notifyDataSetChanged();
                        return;
                    }

                    ((TextView) rootView.findViewById(R.id.saveStatus))
                            .setEnabled(true);

                    // Moving from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts at 2
                    // to give [B, C, A], and the loop below numbers them 1, 2 and 3.
                    StatusStep item = Status.currentSteps.get(from);

                    Status.currentSteps.remove(from);

                    // Will insert at the position to what the user wants
                    Status.currentSteps.add(to, item);

                    int i = 0;
                    while (i < Status.currentSteps.size()) {
                        Status.currentSteps.get(i).index = ""
                                + (i + 1);
                        i++;
                    }

                    stepsAdapter.notifyDataSetChanged();
                    stepsAdapter.notifyDataSetInvalidated();

                    saved = false;

                }
            });

            mDrop.setDragListener(new DragListener() {

                // The highlight colour set on the row being dragged.
                int backgroundColor = 0xe0c8c8c8;
                int defaultBackgroundColor;

                @Override
                public void onDrag(int x, int y, ListView listView) {
                }

                @Override
                public void onStartDrag(View itemView) {
                    // The dragged row is hidden while it moves. Its drawing-cache background
                    // colour is saved so onEndDrag can restore it.
                    itemView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);

                    ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
                    if (iv != null) iv.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onEndDrag(View itemView) {
                    // The end callback may arrive with no view, in which case nothing is restored.
                    if (itemView != null) {

                        itemView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(defaultBackgroundColor);
                        ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
                        if (iv != null) iv.setVisibility(View.VISIBLE);
                    }

                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Both fields refer to the list's own object here, unlike the description click, which
        // hands over a copy.
        currentStep = (StatusStep) parent.getItemAtPosition(position);
        selectedStep = (StatusStep) parent.getItemAtPosition(position);

        // A position with no step opens nothing.
        if (currentStep != null) {

            startActivity(new Intent(getActivity(), StepDetailActivity.class));

        }
    }

    /**
     * Prepare a status object to be sent to the server for adding, editting or
     * renaming
     *
     * @return integer variable representing the resulting state of the mob
     * request
     */
    public static int sendStatusToServer(Context context) {

        //firstly check that the user is actually allowed to save
        if (Status.isNewStatus || Status.currentStatus.editable.equalsIgnoreCase("yes")) {

            //create the request, initiate, send the request and handle the server response
            String mobRequest = "";
            Socket s = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            // Returns 0 only when the reply holds the ok result. A stored status that is not
            // editable gets 1 from the outer else, without any network call and without changing
            // lastOpOk.
            try {
                // A new status is sent as addMyStatus with no oldName; a stored one is sent as
                // setMyStatus.
                if (Status.isNewStatus) {

                    //build a status object with the details from the current status
                    mobRequest = "<request><auth><user>" + Profile.getUsername(context) + "</user><password>" +
                            Profile.getPassword(context) + "</password></auth>" +
                            "<action><name>addMyStatus</name><data>" +
                            "<myStatus><name>" + AbstractLoginFragment.encode(Status.currentStatusName) + "</name>" +
                            "<active>" + AbstractLoginFragment.encode(Status.currentStatus.active) + "</active>";
                } else {

                    //if the action is set status, the use the oldStatusName to set name of old status
                    mobRequest = "<request><auth><user>" + Profile.getUsername(context) + "</user><password>" +
                            Profile.getPassword(context) + "</password></auth>" +
                            "<action><name>setMyStatus</name><data>" +
                            "<myStatus><name>" + AbstractLoginFragment.encode(Status.currentStatusName) + "</name>";
                    // oldName is added only when the name differs from the baseline captured in
                    // onResume. Renaming "Work" to "Office" sends oldName "Work", and an unchanged
                    // name sends none.
                    mobRequest += !Status.currentStatus.name.equals(oldStatusName) ? "<oldName>" + AbstractLoginFragment.encode(oldStatusName) + "</oldName>" : "";
                    mobRequest += "<active>" + AbstractLoginFragment.encode(Status.currentStatus.active) + "</active>";
                }

                //add each individual step for the current status
                for (int i = 0; i < Status.currentStatus.steps.size(); i++) {

                    // This local variable hides the static currentStep field, which this loop
                    // leaves untouched.
                    StatusStep currentStep = Status.currentStatus.steps.get(i);

                    mobRequest += "<step>" +
                            "<index>" + AbstractLoginFragment.encode(currentStep.index) + "</index>" +
                            "<details>";

                    //if greeting is set to 'Yes', include only the voicemail details, else dial only
                    if (currentStep.voicemail.enabled.equalsIgnoreCase("no")) {

                        // The dial branch is used only when voicemail.enabled is "no" in any case;
                        // any other value, including an empty one, sends the vm element instead.
                        // Unlike renameStatusOnServer, every field here is passed through encode.
                        mobRequest +=
                                "<dial><ringTime>" + AbstractLoginFragment.encode(currentStep.dial.ringTime) + "</ringTime>" +
                                        "<deskAndSoft>" + AbstractLoginFragment.encode(currentStep.dial.deskphone) + "</deskAndSoft>" +
                                        "<mobile>" + AbstractLoginFragment.encode(currentStep.dial.mobile) + "</mobile>";

                        for (int j = 0; j < currentStep.dial.otherNumbers.size(); j++) {
                            mobRequest += "<otherNum>" +
                                    AbstractLoginFragment.encode(currentStep.dial.otherNumbers.get(j)) +
                                    "</otherNum>";
                        }

                        mobRequest += "<callScreening>" + AbstractLoginFragment.encode(currentStep.dial.callScreening) + "</callScreening>";
                        mobRequest += "</dial>";
                    } else {

                        mobRequest +=
                                "<vm><greeting>" + AbstractLoginFragment.encode(currentStep.voicemail.greeting) + "</greeting></vm>";
                    }

                    mobRequest += "</details></step>";
                }

                mobRequest += "</myStatus></data></action></request>";

                //create the encrypted message
                String encryptionKey = "REPLACE_WITH_KEY";
                // The key, padding, cipher and wrapping steps are the same as in
                // renameStatusOnServer.
                byte[] key = encryptionKey.getBytes("UTF-8");
                byte[] truncatedkey = new byte[16];
                System.arraycopy(key, 0, truncatedkey, 0,
                        Math.min(key.length, truncatedkey.length));

                byte[] input = mobRequest.getBytes("UTF-8");

                SecretKeySpec skey = new SecretKeySpec(truncatedkey, "AES");
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = new byte[16];
                IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

                c.init(Cipher.ENCRYPT_MODE, skey, ivParamSpec);
                byte[] encryptedValue = c.doFinal(input);

                String encryptedRequest = "<request><encrypt>" +
                        BytesCodec
                                .encode(encryptedValue)
                        + "</encrypt></request>";

                // No connect timeout is set, unlike removeStatus.
                s = new Socket(Profile.getServerAddress(context).trim(), Integer.parseInt("13134"));

                out = new DataOutputStream(s.getOutputStream());
                in = new DataInputStream(s.getInputStream());

                out.writeBytes(encryptedRequest);

                // A null line makes this throw, which leads to a return of 1.
                String mobResponse = in.readLine().substring(10);
                mobResponse = mobResponse.substring(0, mobResponse.length() - 11);
                if (mobResponse.contains("<encrypt>")) {

                    mobResponse = mobResponse.substring(9);
                    mobResponse = mobResponse.substring(0, mobResponse.length() - 10);

                    byte[] iv1 = new byte[16];
                    byte[] key1 = BytesCodec.decode(mobResponse);

                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncatedkey, "AES"), new IvParameterSpec(iv1));
                    byte[] decrypted = c.doFinal(key1);

                    mobResponse = new String(decrypted);


                }


                if (mobResponse.contains("<result>ok</result>")) {

                    // The old name is kept until the server has the save, so a retry still
                    // names the status it renames.
                    oldStatusName = "";
                    // Once the server has the status, later saves go out as setMyStatus, and
                    // onResume will disable Save because nameChanged is true.
                    Status.nameChanged = true;
                    Status.isNewStatus = false;
                    lastOpOk = true;
                    return 0;

                } else {
                    lastOpOk = false;
                    return 1;
                }

            } catch (UnknownHostException e) {

                lastOpOk = false;
                return 1;

            } catch (Exception e) {

                lastOpOk = false;
                return 1;

            } finally {

                try {

                    s.close();
                    in.close();
                    out.close();

                } catch (Throwable t) {
                }
            }

        } else {

            // Reached only for a stored status that is not editable; lastOpOk keeps its previous
            // value.
            return 1;
        }
    }

    /**
     * Create the request for the execution of useMyStatus request on the FRSIP
     * server
     *
     * @return integer variable representing the resulting state of the mob
     * request
     */
    public static int useStatus(Context context) {

        //mark only the current status as active
        for (int i = 0; i < StatusFragment.statuses.size(); i++) {

            // Matching uses equals. Every other status is set to "no" locally before the request
            // is sent, and this stays in place whatever the server replies.
            if (StatusFragment.statuses.get(i).equals(Status.currentStatus)) {
                StatusFragment.statuses.get(i).active = "yes";
            } else {
                StatusFragment.statuses.get(i).active = "no";
            }
        }

        //create the request, initiate, send the request and handle the server response
        Socket s = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            // Only the status name is sent; no step data is included.
            String mobRequest = "<request><auth><user>" + Profile.getUsername(context) + "</user><password>" +
                    Profile.getPassword(context) + "</password></auth>" +
                    "<action><name>useMyStatus</name><data>" +
                    "<myStatus><name>" + AbstractLoginFragment.encode(Status.currentStatus.name) + "</name></myStatus></data></action></request>";

            //create the encrypted message
            String encryptionKey = "REPLACE_WITH_KEY";
            byte[] key = encryptionKey.getBytes("UTF-8");
            byte[] truncatedkey = new byte[16];
            System.arraycopy(key, 0, truncatedkey, 0,
                    Math.min(key.length, truncatedkey.length));
            byte[] input = mobRequest.getBytes("UTF-8");
            SecretKeySpec skey = new SecretKeySpec(truncatedkey, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

            c.init(Cipher.ENCRYPT_MODE, skey, ivParamSpec);
            byte[] encryptedValue = c.doFinal(input);

            String encryptedRequest = "<request><encrypt>" +
                    BytesCodec
                            .encode(encryptedValue)
                    + "</encrypt></request>";

            // No connect timeout is set on this socket either.
            s = new Socket(Profile.getServerAddress(context).trim(), Integer.parseInt("13134"));

            out = new DataOutputStream(s.getOutputStream());
            in = new DataInputStream(s.getInputStream());

            out.writeBytes(encryptedRequest);

            // Same reply unwrapping as the other request methods: 10 leading and 11 trailing
            // characters, then the 9- and 10-character encrypt tags.
            String mobResponse = in.readLine().substring(10);
            mobResponse = mobResponse.substring(0, mobResponse.length() - 11);
            if (mobResponse.contains("<encrypt>")) {

                mobResponse = mobResponse.substring(9);
                mobResponse = mobResponse.substring(0, mobResponse.length() - 10);

                byte[] iv1 = new byte[16];
                byte[] key1 = BytesCodec.decode(mobResponse);

                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncatedkey, "AES"), new IvParameterSpec(iv1));
                byte[] decrypted = c.doFinal(key1);

                mobResponse = new String(decrypted);


            }


            // 0 for an ok reply and 1 otherwise; lastOpOk follows the same result.
            if (mobResponse.contains("<result>ok</result>")) {

                lastOpOk = true;
                return 0;

            } else {
                lastOpOk = false;
                return 1;
            }

        } catch (UnknownHostException e) {

            lastOpOk = false;
            return 1;

        } catch (Exception e) {

            lastOpOk = false;
            return 1;

        } finally {

            try {

                s.close();
                in.close();
                out.close();

            } catch (Throwable t) {
            }
        }
    }

    /**
     * Create the request for the execution of removeMyStatus request on the
     * FRSIP server
     *
     * @return integer variable representing the resulting state of the mob
     * request
     */
    public static int removeStatus(Context context) {

        //allow deletion only of new or editable statuses
        if (Status.isNewStatus || Status.currentStatus.editable.equals("yes")) {
        } else {
            // A stored status that is not editable returns 1 with no local or server change. The
            // removable value is not checked here, only editable.
            return 1;
        }

        //remove the status from memory
        StatusFragment.statuses.remove(Status.currentStatus);

        //create the request, initiate, send the request and handle the server response
        Socket s = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        // By this point the status is already gone from StatusFragment.statuses, even if the
        // request below fails. The request still reads Status.currentStatus.name, which stays set.
        try {
            String mobRequest = "<request><auth><user>" + Profile.getUsername(context) + "</user><password>" +
                    Profile.getPassword(context) + "</password></auth>" +
                    "<action><name>removeMyStatus</name><data>" +
                    "<myStatus><name>" + AbstractLoginFragment.encode(Status.currentStatus.name) + "</name></myStatus></data></action></request>";

            //create the encrypted message
            String encryptionKey = "REPLACE_WITH_KEY";
            byte[] key = encryptionKey.getBytes("UTF-8");
            byte[] truncatedkey = new byte[16];
            System.arraycopy(key, 0, truncatedkey, 0,
                    Math.min(key.length, truncatedkey.length));
            byte[] input = mobRequest.getBytes("UTF-8");
            SecretKeySpec skey = new SecretKeySpec(truncatedkey, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

            c.init(Cipher.ENCRYPT_MODE, skey, ivParamSpec);
            byte[] encryptedValue = c.doFinal(input);

            String encryptedRequest = "<request><encrypt>" +
                    BytesCodec
                            .encode(encryptedValue)
                    + "</encrypt></request>";

            // An unconnected socket is made first so that connect can be given a 15000 ms limit;
            // going past it throws, which gives a return of 1.
            s = new Socket();
            s.connect(new InetSocketAddress(Profile.getServerAddress(context).trim(), Integer.parseInt("13134")), 15000);

            out = new DataOutputStream(s.getOutputStream());
            in = new DataInputStream(s.getInputStream());

            out.writeBytes(encryptedRequest);

            // A null reply line throws here and leads to a return of 1.
            String mobResponse = in.readLine().substring(10);
            mobResponse = mobResponse.substring(0, mobResponse.length() - 11);
            if (mobResponse.contains("<encrypt>")) {

                mobResponse = mobResponse.substring(9);
                mobResponse = mobResponse.substring(0, mobResponse.length() - 10);

                byte[] iv1 = new byte[16];
                byte[] key1 = BytesCodec.decode(mobResponse);

                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncatedkey, "AES"), new IvParameterSpec(iv1));
                byte[] decrypted = c.doFinal(key1);

                mobResponse = new String(decrypted);


            }


            // Success is a plain substring test for the ok result in the reply text.
            if (mobResponse.contains("<result>ok</result>")) {

                lastOpOk = true;
                return 0;

            } else {
                lastOpOk = false;
                return 1;
            }

        } catch (UnknownHostException e) {

            lastOpOk = false;
            return 1;

        } catch (Exception e) {

            lastOpOk = false;
            return 1;

        } finally {

            // As in the other request methods, closing a null socket after a failed connect
            // throws, and the empty catch swallows it.
            try {

                s.close();
                in.close();
                out.close();

            } catch (Throwable t) {
            }
        }
    }


}
