/*
 * Shows the signed-in user's statuses and lets them be activated, viewed, added or deleted.
 * onResume starts LoadStatusTask, which calls loadStatuses in the background to fetch and parse
 * the list into the static statuses field. showStatusList then binds that list through
 * StatusAdapter and derives the current status name from the active entry. Taps activate a status
 * through ActivateStatusTask. Long presses and row detail buttons open the steps screen, or an
 * alert for unviewable statuses. All of these paths share state through the static Status fields
 * and statuses.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.profile.Profile;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.StatusStep;

/**
 * The fragment itself listens for the status manager button and for item clicks and long clicks on
 * the list.
 */
public class StatusFragment extends Fragment  implements View.OnClickListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener{

	/**
	 * Set by showStatusList from the active status or the offline string, and reset to empty by
	 * onDestroyView.
	 */
	public static String currentStatusName = new String("");
	/**
	 * Shared with the listener classes. Every call of loadStatuses replaces it, even on failure,
	 * with whatever was parsed before the failure.
	 */
	public static ArrayList<MyStatus> statuses = new ArrayList<MyStatus>();
	public TextView statusText;
	public Button statusManagerButton;
	public Button addButton;
	public ListView statusList;
	public TextView tipText;
	/**
	 * Assigned only in getView and used by applyTypeface; onCreateView uses a local of the same
	 * name instead.
	 */
	public Typeface typeface;
	/**
	 * Set from the server_version element of a reply; onCreateView first sets it to "1".
	 */
	public static String serverVersion;
	public View rootView ;




	/**
	 * Does blocking socket I/O, so it runs on LoadStatusTask's background thread. It builds a
	 * getMyStatus XML request carrying the stored username and password, encrypts it, and sends it
	 * over a plain socket. It reads one line back, decrypts it when it is wrapped in encrypt, and
	 * parses each myStatus block into a MyStatus with its steps.
	 */
	public static void loadStatuses(Context context) {
		// Parsed statuses collect here; statuses keeps its previous list until the finally block
		// swaps this one in.
		ArrayList<MyStatus> loaded = new ArrayList<MyStatus>();

		String message = "";
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;
		try {

			String key = "YOUR_AES_KEY_16B";
			String nextMessage = "";
			nextMessage  = "<?xml version=\"1.0\"?><request><auth><user>" 
					+ Profile.getUsername(context) + "</user><password>"
					+ Profile.getPassword(context) + "</password></auth><action><name>getMyStatus</name></action></request>" ;
			// The key bytes are copied into a fixed 16-byte array. A shorter key leaves zero bytes
			// at the end and a longer one is cut to 16 bytes, so the AES key is always 128 bits.
			byte[] valueByte = new byte[16];
			byte[] keyByte;
			keyByte = key.getBytes("UTF-8");
			System.arraycopy(keyByte, 0, valueByte, 0, Math.min(keyByte.length, valueByte.length));
			byte[] valueByte2 = nextMessage.getBytes("UTF-8");
			SecretKeySpec skeyspec = new SecretKeySpec(valueByte,"AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A new byte array is all zeros, so the IV is sixteen zero bytes; the decryption below
			// builds the same IV.
			byte[] iv = new byte[16];
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec, ivParams);

			byte[] ciphertext = cipher.doFinal(valueByte2);
			// The ciphertext is passed through BytesCodec.encode and wrapped in an encrypt element
			// inside request.
			message = BytesCodec.encode(ciphertext);
			message = "<request><encrypt>"+ message +"</encrypt></request>";

			{
				String serverAdress = Profile.getServerAddress(context);
				// The port is fixed; only the host comes from the profile.
				int serverPort = Integer.parseInt("13134");
				socket = new Socket();
				// Connecting gives up after 15000 ms. A timeout or unreachable host lands in the
				// generic Exception catch, which leaves statuses empty.
				socket.connect(new InetSocketAddress(serverAdress.trim(), serverPort), 15000);
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());
				((DataOutputStream) output).writeBytes(message);
				// The whole reply is expected on one line. readLine returns null at end of stream,
				// and the substring call then throws NullPointerException, so the method returns
				// with an empty list.
				message = ((DataInputStream) input).readLine();
				// Drops 10 characters from the front and 11 from the end, e.g. a 30-character line
				// keeps characters 10 to 18. A line shorter than 21 characters throws
				// IndexOutOfBoundsException, which is swallowed.
				message = message.substring(10);
				message  =message.substring(0, message.length()-11);	    
				if(message .contains("<encrypt>")){
					// 9 and 10 are the lengths of "<encrypt>" and "</encrypt>", so these two cuts
					// leave only the encoded ciphertext.
					message = message.substring(9);
					message = message.substring(0, message.length()-10);
					byte[] cipherbyte =new byte[16];
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(valueByte, "AES"), new IvParameterSpec(cipherbyte));
					byte[] textbyte = cipher.doFinal(BytesCodec.decode(message));
					message = new String(textbyte); 	
					Logger.log("Full message:  " + message );
				}

				// Without an ok result nothing is parsed and the list stays empty.
				if ( message .contains("<result>ok</result>")) {

					if (message .contains("<server_version>")) {
						// The +16 skips the 16 characters of the opening server_version tag
						// itself.
						serverVersion = message .substring(message .indexOf("<server_version>")+16, message .indexOf("</server_version>"));

					}
					String section = "";
					// fails when no server version is known
					serverVersion.charAt(0);

					// Each pass cuts the first myStatus block out of message and then drops
					// everything up to its end, so the loop stops when no block remains.
					while(message .contains("<myStatus>")){  //each status
						MyStatus status = new MyStatus();
						int index = message .indexOf("<myStatus>");
						int index2 = message .indexOf("</myStatus>"); 
						if (index == -1) {
							break;
						}
						// The +11 keeps the 11-character closing myStatus tag inside the section.
						section = message .substring(index, index2+11);  //status section
						// A section shorter than 20 characters ends parsing of all remaining
						// statuses, not just this one.
						if (section.length() < 20) {
							break;
						}

						// Fields are read in the order name, active, removable, viewable,
						// editable. After each one the section is cut past its closing tag, so
						// later searches start further on. A missing tag leaves that field as
						// MyStatus initialised it.
						if(section.contains("<name>")){
							status.name = section.substring(section.indexOf("<name>")+6, section.indexOf("</name>"));
							section = section.substring(section.indexOf("</name>")+7);
						}
						if(section.contains("<active>")){
							status.active = section.substring(section.indexOf("<active>")+8, section.indexOf("</active>"));
							section = section.substring(section.indexOf("</active>")+9);
						}
						if(section.contains("<removable>")){
							status.removable = section.substring(section.indexOf("<removable>")+11, section.indexOf("</removable>"));
							section = section.substring(section.indexOf("</removable>")+12);
						}
						if(section.contains("<viewable>")){
							status.viewable = section.substring(section.indexOf("<viewable>")+10, section.indexOf("</viewable>"));
							section = section.substring(section.indexOf("</viewable>")+11);
						}
						if(section.contains("<editable>")){
							status.editable = section.substring(section.indexOf("<editable>")+10, section.indexOf("</editable>"));
							section = section.substring(section.indexOf("</editable>")+11);
						}

						// Each step is cut out together with its 7-character closing tag, and the
						// section is then cut past that tag.
						while(section.contains("<step>")){  //each step
							String section2 = section.substring(section.indexOf("<step>"), section.indexOf("</step>")+7);
							StatusStep step = new StatusStep();
							// The step is attached before its fields are filled, but a parsing
							// exception still loses the whole status, because the status is added
							// to loaded only after its block is done.
							status.steps.add(step);
							if (section2.contains("<index>")) {
								step.index = section2.substring(section2.indexOf("<index>")+7, section2.indexOf("</index>"));
								section2 = section2.substring(section2.indexOf("</index>")+8);
							}

							if (section2.contains("<ringTime>")) {
								step.dial.ringTime = section2.substring(section2.indexOf("<ringTime>")+10, section2.indexOf("</ringTime>"));
								// Unlike the other fields, this cut keeps the closing ringTime tag
								// at the front of section2; the searches that follow look for
								// other tags, so they are unaffected.
								section2 = section2.substring(section2.indexOf("</ringTime>"));
							}      
							if (section2.contains("<callScreening>")) {
								step.dial.callScreening = section2.substring(section2.indexOf("<callScreening>")+15, section2.indexOf("</callScreening>"));
								section2 = section2.substring(section2.indexOf("</callScreening>")+16);
							}
							if (section2.contains("<deskAndSoft>")) {
								step.dial.deskphone = section2.substring(section2.indexOf("<deskAndSoft>")+13, section2.indexOf("</deskAndSoft>"));
								section2 = section2.substring(section2.indexOf("</deskAndSoft>")+14);
							}
							if (section2.contains("<mobile>")) {
								step.dial.mobile = section2.substring(section2.indexOf("<mobile>")+8, section2.indexOf("</mobile>"));
								section2 = section2.substring(section2.indexOf("</mobile>")+9);
							}
							// Any number of otherNum elements are appended, in order, to
							// dial.otherNumbers.
							while(section2.contains("<otherNum>")){ 
								String otherNum = new String(section2.substring(section2.indexOf("<otherNum>")+10, section2.indexOf("</otherNum>")));
								step.dial.otherNumbers .add(otherNum);
								section2 = section2.substring(section2.indexOf("</otherNum>")+11);					
							}
							// voicemail.enabled is derived, not read: it is "yes" when a greeting
							// element exists and "no" otherwise.
							if (section2.contains("<greeting>")) {
								step.voicemail.greeting = section2.substring(section2.indexOf("<greeting>")+10, section2.indexOf("</greeting>"));
								step.voicemail.enabled = "yes";
								section2 = section2.substring(section2.indexOf("</greeting>")+11);
							}
							else {
								step.voicemail.enabled ="no";
							}  

							section = section.substring(section.indexOf("</step>")+7);
						}
						// Drops the parsed block, including its closing tag, so the outer loop
						// finds the next one.
						message = message.substring(message.indexOf("</myStatus>")+11);
						loaded.add(status);
					}

				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException, such as one from a null reply line, returns early; the
			// finally block still runs first and stores what was parsed.
			return ;
		}   



		catch (IndexOutOfBoundsException e) {
			// do nothing
		} catch (Exception e) {
			StringBuilder text = new StringBuilder();
			for (StackTraceElement element : e.getStackTrace()) {
				text.append("\n").append(element);
			}
		} finally {
			// Runs on every exit path, so statuses is always replaced by this call's result, which
			// may be empty.
			statuses = loaded;
			// All closes share one try. When socket is null the failure came before any stream
			// existed, and the resulting NullPointerException is swallowed.
			try {
				socket.close();
				input.close();
				output.close();
			} catch (Throwable e) {
			}
		}

		return ;

	}


	/**
	 * Clears the selected status and reloads the list on every resume. The load runs on the thread
	 * pool, so its result arrives through onPostExecute after this method returns.
	 */
	@Override
	public void onResume() {

		try{
			super.onResume();
			Status.currentStatus  = null;
			new LoadStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			// The status manager button is disabled while the displayed status reads "offline" in
			// any letter case; onClick uses the same check.
			if (rootView.findViewById(R.id.settingsStatusNameText) != null && 
					((TextView)rootView.findViewById(R.id.settingsStatusNameText)).getText().toString().equalsIgnoreCase("offline") && statusManagerButton != null
					)
				statusManagerButton.setEnabled(false);
			else
				if (statusManagerButton != null)
					statusManagerButton.setEnabled(true);
		}
		catch (Exception e ) {
			String message = "";
			for (int i = 0 ; i<e.getStackTrace().length; i++ )
				message+= e.getStackTrace()[i].toString();
			// Any Exception or Error returns before selectSettingsMenu is called, e.g. when
			// rootView is null because inflation failed.
			return;
		}
		catch(Error e){
			return;
		}

		((RootMainActivity)getActivity()).selectSettingsMenu()	;
	}
	/**
	 * Inflates the layout and wires the buttons. It shows the username, the current status name
	 * and an icon chosen from that name. Any failure is swallowed, and rootView is returned as far
	 * as it was built.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


		try
		{

			super.onCreate(savedInstanceState);
			rootView = inflater.inflate(R.layout.activity_settings, container, false);
			// Gives loadStatuses a non-empty serverVersion even when the reply carries no
			// server_version element.
			serverVersion = "1";
			statusManagerButton = (Button) rootView.findViewById(R.id.statusManagerButton);
			statusManagerButton.setOnClickListener(this);
			statusText = (TextView) rootView.findViewById(R.id.settingsStatusText);
			// The typeface field may still be null here, since only getView assigns it; the other
			// views get the local created below.
			statusText.setTypeface(typeface);
			statusList = (ListView) rootView.findViewById(R.id.frSIPStatusList);
			addButton = (Button) rootView.findViewById(R.id.statusAddButton);

			tipText = (TextView)rootView.findViewById(R.id.myStatusTextTip);
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
			tipText.setTypeface(typeface);
			statusManagerButton.setTypeface(typeface);
			addButton.setTypeface(typeface);
			// AddStatusListener keeps this fragment so that RetryAddListener can click addButton
			// again after an invalid name.
			addButton.setOnClickListener(new AddStatusListener(this));

			((TextView)rootView.findViewById(R.id.statusHeader)).setTypeface(typeface);

			statusText.setTypeface(typeface);
			statusText.setText(Html.fromHtml("<b>"+Profile.getUsername(getActivity())+"</b>"));

			if (rootView.findViewById(R.id.settingsStatusNameText) != null) {
				((TextView)rootView.findViewById(R.id.settingsStatusNameText)).setTypeface(typeface);
				((TextView)rootView.findViewById(R.id.settingsStatusNameText)).setText(Html.fromHtml("<font><big><big><big>"+currentStatusName+"</big></big></big></font>"));

				if (rootView.findViewById(R.id.settingsStatusImage) != null) {
					((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.default_status);   //default
					// The first match wins in this order, e.g. "Available: Follow-me" gets
					// follow_me rather than available; a name that matches none keeps
					// default_status.
					if (currentStatusName.toLowerCase().contains("offline")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.offline);
					}
					else if (currentStatusName.toLowerCase().contains("do not disturb")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.do_not_disturb);
					}
					else if	 (currentStatusName.toLowerCase().contains("busy")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.busy);
					}
					else if (currentStatusName.toLowerCase().contains("away")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.away);
					}
					else if (currentStatusName.toLowerCase().contains("availabe: forward")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.forward);
					}
					else if(currentStatusName.toLowerCase().contains("available: follow-me")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.follow_me);
					}
					else if (currentStatusName.toLowerCase().contains("available")) {
						((ImageView)rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.available);
					}
				}
			}
		} 
		catch (Exception e)
		{}
		catch (Error e)
		{}
		// rootView is returned even if the try block failed, so it may be null or only partly
		// wired.
		return rootView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		statusText = null;	
		// Emptying the name makes updateStatusText do nothing until a later load sets it again.
		currentStatusName = "";
	}

	/**
	 * Draws each MyStatus row and attaches a StatusDetailClickListener to its detail button. As an
	 * inner class it reaches the fragment's activity and typeface field.
	 */
	public class StatusAdapter extends ArrayAdapter<MyStatus> {
		// owning fragment, for listeners created by this adapter
		public final StatusFragment fragment = StatusFragment.this;

		public StatusAdapter(Context context, int resource, int textViewResourceId, List<MyStatus> myStatuses) {
			super(context, resource, textViewResourceId, myStatuses);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled, so the active icon is set in both branches below to overwrite the
			// previous row's state.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.statuslistitem, null);
			}

			MyStatus myStatus = getItem(position);
			if (myStatus != null) {
				TextView tt = (TextView) view.findViewById(R.id.statusName);
				ImageView ig = (ImageView) view.findViewById(R.id.statusIcon);
				if (tt != null) {	
					typeface = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
					tt.setTypeface(typeface);
					// Replaces name in place with the HTML-decoded text of myStatus.toString(), so
					// entities such as &amp; become plain characters in the shared MyStatus.
					myStatus.name  = Html.fromHtml(myStatus.toString()).toString();  
					tt.setText(myStatus.toString());
					tt.setSelected(true);	
					if (myStatus.active .equalsIgnoreCase("yes")) {
						ig.setBackgroundResource(R.drawable.isactivate);
					}
					else {
						ig.setBackgroundResource(R.drawable.isnotactivate);
					}
				}

				Button detailButton = (Button) view.findViewById(R.id.statusDetailButton);
				if (detailButton != null) {
					// A new listener on every draw binds the button to the status shown now, so a
					// recycled row never acts on its earlier status.
					detailButton.setOnClickListener(new StatusDetailClickListener(this, myStatus));
				}
				tt.setTypeface(typeface);	
			}
			((LinearLayout)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (view instanceof ViewGroup) {
				// Sets the typeface field on every TextView in the row, nested ones included.
				applyTypeface((ViewGroup)view);
			}
			return view;
		}
	}

	/**
	 * Walks the view tree depth-first. Buttons extend TextView, so they get the typeface too.
	 */
	public void applyTypeface(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof TextView) {

				((TextView)parent.getChildAt(i)).setTypeface(typeface);

			}
			if (parent.getChildAt(i) instanceof ViewGroup) {
				applyTypeface((ViewGroup)parent.getChildAt(i));
			}
		}
	}

	/**
	 * Runs loadStatuses off the main thread and then showStatusList on it; both steps are skipped
	 * once the fragment has no activity.
	 */
	public class LoadStatusTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... arg0) {
			if (getActivity()==null)return null;
			loadStatuses( getActivity());
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (getActivity()==null) return;
			showStatusList();
		}
	}

	/**
	 * With no statuses it reports the failure, shows the offline icon, and hides the tip and list.
	 * Otherwise it binds a new adapter over the static list. In both cases it then sets
	 * currentStatusName to the first active status, or to the offline string.
	 */
	public void showStatusList() {

		if (statuses == null 
				|| statuses.size() < 1) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.message_retrieving_status_failed));
			alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}});
			alertDialog.show();
			if (getActivity().findViewById(R.id.settingsStatusImage) != null) {
				((ImageView)getActivity().findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.offline);
			}
			if (tipText != null) {
				tipText.setVisibility(View.GONE);
			}
			if (statusList != null) {
				statusList.setVisibility(View.GONE);
			}
		}
		else {
			tipText.setVisibility(View.VISIBLE);
			statusList.setVisibility(View.VISIBLE);
			// The adapter wraps the static list itself. Because loadStatuses swaps in a new list
			// object, a new adapter is made on every call.
			StatusAdapter adapter = new StatusAdapter(getActivity(),R.layout.statuslistitem, android.R.id.text1, statuses);			
			statusList.setAdapter(adapter);
			statusList.setOnItemClickListener(this);
			statusList.setOnItemLongClickListener(this);
		}

		// e.g. with active values "no", "yes", "yes" the second entry's name is used. Exact equals
		// is used here, so "YES" does not count, unlike the checks elsewhere.
		currentStatusName = getString(R.string.offline);
		for (int i = 0; statuses != null && i < statuses.size();i++) {
			if (statuses.get(i).active.equals("yes")) {
				currentStatusName = statuses.get(i).name;;
				break;
			}
		}
		if (statusText != null) {
			statusText.setText(Html.fromHtml(
					String.format(getString(R.string.current_status_explain_type2_1),Profile.getUsername(getActivity())) 
					+ String.format(getString(R.string.current_status_explain_type2_2),currentStatusName)
					));
		}	
	}

	/**
	 * Shows a non-cancelable alert whose only button, OK, dismisses it.
	 */
	public void showMessage(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		alertDialog.show();
	}

	/**
	 * Does nothing while currentStatusName is empty; otherwise statusText must already exist.
	 */
	public void updateStatusText() {
		if (currentStatusName.length()>0) {
			statusText.setText(Html.fromHtml(
					String.format(getString(R.string.current_status_explain_type2_1),Profile.getUsername(getActivity())) 
					+ String.format(getString(R.string.current_status_explain_type2_2),currentStatusName)
					));	
		}
	}

	/**
	 * Calls StatusStepsFragment.useStatus in the background and keeps its int result.
	 * onPostExecute treats 0 as success and anything else as failure. On success it updates the
	 * name, the active flags and the row icons on the main thread.
	 */
	public class ActivateStatusTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The tapped row; on success its first child gets the active icon.
		 */
		public View anchorView;
		public int resultCode = 0;

		public ActivateStatusTask(View anchorView) {
			super();
			this.anchorView = anchorView;
		}

		@Override
		public Void doInBackground(Void... arg0) {
			if (getActivity()==null) return null;
			resultCode =  StatusStepsFragment.useStatus(getActivity())	;
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (getActivity()==null) return;
			if (resultCode == 0) {
				currentStatusName = unnamed.Status.currentStatusName;
				updateStatusText();  
				showMessage(getString(R.string.message_status_activated_successfully));
				// Only one status stays active: every flag is cleared, and then
				// Status.currentStatus, the same object as the tapped item, is set to yes.
				for (int i = 0; i < statuses.size(); i++) {
					statuses.get(i).active = "no";
				}
				unnamed.Status.currentStatus .active  = "yes";
				// getChildAt covers only the rows on screen, so indexes past them return null and
				// are skipped; rows off screen get the right icon from getView when they are
				// redrawn.
				for (int i= 0; i< statusList.getCount(); i++) {
					if ((LinearLayout)statusList.getChildAt(i) == null) continue;
					if ((ImageView)((LinearLayout)statusList.getChildAt(i)).getChildAt(0) == null) continue;	
					((ImageView)((LinearLayout)statusList.getChildAt(i)).getChildAt(0)).setBackgroundResource(R.drawable.isnotactivate);
				}
				((ImageView)((LinearLayout)anchorView).getChildAt(0)).setBackgroundResource(R.drawable.isactivate);
				statusList.invalidate();
			} else {
				showMessage(getString(R.string.message_status_activation_unsuccessful));	
			}

		}
	}

	/**
	 * Status manager button: it is ignored while the shown status reads offline, and otherwise
	 * opens the status manager screen.
	 */
	@Override
	public void onClick(View v) {
		if (rootView.findViewById(R.id.settingsStatusNameText) != null) {	
			if (((TextView)rootView.findViewById(R.id.settingsStatusNameText)).getText().toString().equalsIgnoreCase("offline")) 
				return;
		}
		if (((RootMainActivity) getActivity()).isTablet())
			((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null,false);

		((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null,false);


	}

	/**
	 * A tap makes the status current in the shared Status fields. Unless the status is already
	 * active, it starts activation with the tapped row as the anchor for the icon update.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long arg3) {
		Status.currentStatusName = ((MyStatus)parent.getItemAtPosition(position)).name;
		Status.currentSteps = ((MyStatus)parent.getItemAtPosition(position)).steps;
		Status.currentStatus = ((MyStatus)parent.getItemAtPosition(position));
		Status.isNewStatus  =false;
		Status.isExistingStatus = true;
		if (!Status.currentStatus .active.equalsIgnoreCase("yes"))
			new ActivateStatusTask(convertView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	/**
	 * Same flow as StatusDetailClickListener, written inline. Viewable statuses open the steps
	 * screen; others get the explanatory alert, whose activate button runs ActivateStatusTask.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View anchorView,
			int position, long id) {

		Status.currentStatus = (MyStatus) statusList.getAdapter().getItem(position);
		Status.currentStatusName = Status.currentStatus .name;
		Status.currentSteps = Status.currentStatus .steps;
		if (Status.currentStatus .viewable.equalsIgnoreCase("yes")){
			Status.isExistingStatus = true;
			Status.isNewStatus = false;

			if (((RootMainActivity) getActivity()).isTablet())
				((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null,false);

			((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null,false);
		}

		else {

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.status_unviewable) + (Status.currentStatus .active.equalsIgnoreCase("yes")?  
					"" : getString(Status.currentStatus .removable.equalsIgnoreCase("yes")? R.string.status_unviewable_activate_or_delete : R.string.status_unviewable_activate )));
			alertDialog.setButton2(Status.currentStatus .active.equalsIgnoreCase("yes") ?  getString(R.string.ok) : getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});

			if (!Status.currentStatus .active.equalsIgnoreCase("yes"))

				alertDialog.setButton(getString(R.string.activate), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Flags are updated here before the server call; ActivateStatusTask sets
						// them again on success.
						for (int i = 0 ;i<statuses.size();i++) {
							if (statuses.get(i).name.equals(Status.currentStatus .name))
								statuses.get(i).active = "yes";
							else
								statuses.get(i).active = "no";
						}
						Status.currentStatus .active = "yes";	
						new ActivateStatusTask(anchorView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
						dialog.dismiss();
					}});

			if (Status.currentStatus .removable.equalsIgnoreCase("yes"))

				alertDialog.setButton3(getString(R.string.delete), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						StatusStepsFragment.removeStatus(getActivity());
						dialog.dismiss();
					}}
							);
			alertDialog.show();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;

	}  


}
