/*
 * Fills in the shared main screen with this app's pieces: the fragments for each tab and detail
 * pane, the activities it opens, the colours and the account strings. Most icon and label getters
 * return 0, which is never a valid Android resource id, so those name no resource. The history and
 * conversation list fragments are built once and kept in fields, while every other factory returns
 * a new fragment on each call. showAlarmHistoryDetails either rebinds a visible detail pane or
 * asks the base class to show a new one.
 */
package com.welsanor.frsipmobile.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.healthcare.activities.FrsipWebActivity;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsipmobile.history.alarm.AlarmHistoryFragment;
import com.welsanor.frsipmobile.login.ChangePasswordActivity;
import com.welsanor.frsipmobile.settings.SettingsCategoryActivity;
import com.welsanor.history.v2.fragment.FrsipHistoryFragment;
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;
import com.welsanor.settings.v2.SettingsFragment;
import com.welsanor.contacts.refactor.main.ContactsFragment;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;
import org.linphone.setup.RootChangePasswordActivity;

import unnamed.DialerFragment;
import unnamed.ScheduleRepository;
import unnamed.AboutFragment;
import unnamed.AlarmHistory;
import unnamed.BaseFragment;
import unnamed.SettingsContract;
import unnamed.AlarmHistoryDetailFragment;
import unnamed.CallDetailFragment;
import unnamed.AppDialerFragment;
import unnamed.AlarmHistoryRepository;

public class MainActivity extends RootMainActivity {
    /**
     * Filled on the first createHistoryFragment call and returned on every later call, so the
     * history tab keeps one instance for the life of this activity.
     */
    public FrsipHistoryFragment historyFragment;
    /**
     * Kept the same way by createChatListFragment, so the chat list is built only once.
     */
    public ConversationListFragment conversationListFragment;

    @Override
    public int getContactsIconRes() {
        return 0;
    }

    @Override
    public int getCallTabIconRes() {
        return 0;
    }

    @Override
    public int getHistoryIconRes() {
        return 0;
    }

    @Override
    public int getPhonebookLabelRes() {
        return 0;
    }

    @Override
    public int getMenuBackgroundColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    public int getSettingsIconRes() {
        return 0;
    }

    @Override
    public int getStatusBarColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getStatusBarBgRes() {
        return 0;
    }

    @Override
    public int getConnectionBgRes() {
        return 0;
    }

    @Override
    public int getTabIndicatorColorRes() {
        return 0;
    }

    @Override
    public int getTabTextColorRes() {
        return 0;
    }

    @Override
    public int getFrsipContactLabelRes() {
        return 0;
    }

    @Override
    public SettingsFragment createSettingsFragment(ScheduleRepository scheduleRepository,
                                      boolean shouldShowSyncContactItem,
                                      boolean syncContactsEnabled, SettingsContract.SettingsCallback settingsCallback) {
        // The settings screen makes its own view model over the schedule repository, with this
        // activity as its callback and permission fragment.
        return new SettingsFragment();
    }

    @Override
    public DialerFragment createDialerFragment() {
        return new AppDialerFragment();
    }

    /**
     * Shows the alarm at this position from either the missed list or the other list. If the
     * second pane already holds a visible detail fragment and the current screen is the detail
     * screen, the alarm is bound into that fragment in place. Otherwise a new detail screen is
     * requested, with the arguments passed in a bundle.
     */
    public void showAlarmHistoryDetails(int position, boolean isMissedCall) {
        Fragment alarmHistoryDetailFragment =
                getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);
        //if second fragment is already an alarm details fragment, call a method on it to display
        //the alarm passed in.
        if (alarmHistoryDetailFragment != null &&
                alarmHistoryDetailFragment.isVisible() &&
                currentFragment == FragmentsAvailable.ALARM_HISTORY_DETAILS) {
            // The list key is the profile id with "true" or "false" appended, so each profile has
            // two lists; for a profile id "p1" and a missed call, the key is "p1true".
            String uniqueKey = Profile.getProfileId(this) + isMissedCall;
            // position indexes into that list, so it must lie within the list's size.
            AlarmHistory alarmHistory = AlarmHistoryRepository.getInstance().getAlarmHistoryList(uniqueKey).get(position);
            ((AlarmHistoryDetailFragment) alarmHistoryDetailFragment).bindAlarm(alarmHistory);
        } else {
            Bundle bundle = new Bundle();
            // The arguments go under the exact keys "position" and "isMissedCall", so the fragment
            // shown for ALARM_HISTORY_DETAILS has to read them back under these names.
            bundle.putInt("position", position);
            bundle.putBoolean("isMissedCall", isMissedCall);
            showFragment(FragmentsAvailable.ALARM_HISTORY_DETAILS, bundle);
        }
    }

    @Override
    public FrsipHistoryFragment createHistoryFragment() {
        if (historyFragment == null) {
            historyFragment = new FrsipHistoryFragment();
        }
        return historyFragment;
    }

    @Override
    public Fragment createAboutFragment() {
        return new AboutFragment();
    }

    @Override
    public String getAccountType() {
        // The account type comes from the app_package string resource; getAccountName below uses
        // app_name.
        return getResources().getString(R.string.app_package);
    }

    @Override
    public Fragment createAlarmDetailFragment() {
        return new AlarmHistoryDetailFragment();
    }

    @Override
    public BaseFragment createAlarmHistoryFragment() {
        return new AlarmHistoryFragment();
    }

    @Override
    public String getAccountName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenClass() {
        return CallScreenActivity.class;
    }

    @Override
    public Class<? extends RootChangePasswordActivity> getChangePasswordClass() {
        return ChangePasswordActivity.class;
    }

    @Override
    public int getChatIconRes() {
        return 0;
    }

    @Override
    public ContactsFragment createContactsFragment() {
        return new ContactsFragment();
    }

    @Override
    public ConversationListFragment createChatListFragment() {
        if (conversationListFragment == null) {
            conversationListFragment = new ConversationListFragment();
        }
        return conversationListFragment;
    }

    @Override
    public CallDetailFragment createCallDetailFragment() {
        return new CallDetailFragment();
    }

    @Override
    public Class<? extends RootSettingsCategoryActivity> getSettingsActivityClass() {
        return SettingsCategoryActivity.class;
    }

    @Override
    public Class<? extends RootSplashActivity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    public String getProviderAuthority() {
        // The authority comes from the raw_contact_mime_type string resource, so changing that
        // string also changes the authority.
        return getResources().getString(R.string.raw_contact_mime_type);
    }

    @Override
    public String getBrowserUrl() {
        // An empty string gives no browser address, and getWebActivityClass returns null, so this
        // app names no web screen.
        return "";
    }

    @Override
    public Class<? extends FrsipWebActivity> getWebActivityClass() {
        return null;
    }
}
