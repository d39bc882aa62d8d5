/*
 * Hosts one settings screen, chosen by a Category passed as the serializable intent extra "type",
 * inside flContainer below a toolbar with an Up arrow. onCreate installs a fragment factory,
 * builds the shared CallSettingViewModel through the subclass's createViewModel, and then either
 * adds a new fragment for the category or adopts the one the fragment manager restored. Most
 * category fragments take that view model in their constructor, and the factory lets the system
 * re-create them the same way. The category, fragment, view model and toolbar fields must be set
 * before they are read, because their getters throw while they are unset.
 */
package com.welsanor.settings.v2;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;

import welsanor.com.root.R;

import java.io.Serializable;

import org.linphone.setup.RootLoginActivity;

import unnamed.AppSettings;
import unnamed.BroadcastMessageSettingFragment;
import unnamed.CallSettingFragment;
import unnamed.CallSettingViewModel;
import unnamed.ChangeStatusSettingFragment;
import unnamed.ChatSettingFragment;
import unnamed.ContactsSettingFragment;
import unnamed.EdgeToEdgeHelper;
import unnamed.HealthCarePreferencesFragment;
import unnamed.Logger;
import unnamed.NotificationSettingFragment;
import unnamed.NumberingFragment;
import unnamed.PermissionChecker;
import unnamed.PttSettingFragment;
import unnamed.ScheduleRepository;
import kotlin.jvm.internal.Intrinsics;

public abstract class RootSettingsCategoryActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public Category category;
    public Fragment fragment;
    public CallSettingViewModel settingsCategoryViewModel;
    public String title = "";

    /**
     * Each constant carries the string resource shown as the toolbar title for that screen.
     */
    public enum Category {
        CALL(R.string.call),
        CHAT(R.string.chat),
        PTT(R.string.push_to_talk),
        NUMBERING(R.string.numbering_plan),
        CONTACTS(R.string.contacts),
        NOTIFICATION(R.string.notifications),
        CHANGE_STATUS(R.string.change_status),
        HEALTH_CARE(R.string.health_care),
        BROADCAST_MESSAGE(R.string.broadcast_message);

        private final int value;

        Category(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    // Uses the typed overload of getSerializableExtra where the platform provides it.
    public final <T extends Serializable> T getSerializableExtraCompat(Activity activity, String key, Class<T> clazz) {
        // On API 33 and later the typed overload is used and a missing extra throws at the null
        // check; earlier releases cast the untyped result, so a missing extra comes back as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            T result = activity.getIntent().getSerializableExtra(key, clazz);
            Intrinsics.checkNotNull(result);
            return result;
        } else {
            return (T) activity.getIntent().getSerializableExtra(key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A category fragment the system re-creates gets the shared view model in its constructor.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                try {
                    // Classes with a constructor taking the view model get one; for any other
                    // class the reflective lookup fails and the default factory's path is used
                    // instead.
                    return loadFragmentClass(classLoader, className).getConstructor(CallSettingViewModel.class).newInstance(getViewModel());
                } catch (ReflectiveOperationException e) {
                    return super.instantiate(classLoader, className);
                }
            }
        });
        // super.onCreate re-creates saved fragments, so the factory must already be installed
        // here; at that point the view model field is still unset, so getViewModel builds a
        // separate instance for each restored fragment.
        super.onCreate(savedInstanceState);
        Logger.log("RootSettingsCategoryActivity onCreate");
        EdgeToEdgeHelper.setApplyInsetPadding(false);
        setContentView(R.layout.settings_activity);
        Application application = getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
        // The remote data source is configured with the numbering-plan flag and the stored server
        // timezone narrowed to int.
        ScheduleRepository scheduleRepository = ScheduleRepository.getInstance(this, ScheduleRemoteDataSource.Companion.getInstance(this, AppSettings.isHttpNumberingPlanUsed(this), (int) AppSettings.getStoredServerTimezone(this)));
        Intrinsics.checkNotNullExpressionValue(scheduleRepository, "getInstance(...)");
        // Magic dial counts as ready only when the static login flag is set and the permission
        // check passes.
        setSettingsCategoryViewModel(createViewModel(application, scheduleRepository, RootLoginActivity.magicDialEnabled && PermissionChecker.isGranted(this)));

        setToolbar(findViewById(R.id.toolbar));
        setSupportActionBar(getToolbar());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Without a "type" extra no category or fragment is set, so a later getCategory or
        // getFragment throws.
        if (getIntent() != null && getIntent().hasExtra("type")) {
            setCategory(getSerializableExtraCompat(this, "type", Category.class));
            Intrinsics.checkNotNull(getSupportActionBar());
            getSupportActionBar().setTitle(getString(getCategory().getValue()));
            // On a fresh start a new fragment is added; after re-creation the fragment manager has
            // already put the saved one back into flContainer, so it is only looked up, which
            // avoids adding a second copy.
            if (savedInstanceState == null) {
                launchFragment(getCategory());
            } else {
                Fragment restored = getSupportFragmentManager().findFragmentById(R.id.flContainer);
                if (restored != null) {
                    setFragment(restored);
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the Up arrow through the back dispatcher so it behaves like Back; returning true
        // marks the navigation as handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Call and chat fragments are built without arguments and the other categories receive the
     * shared view model; the fragment is stored before the transaction, and add does not remove
     * anything already in flContainer.
     */
    public final void launchFragment(Category category) {
        Logger.log("RootSettingsCategoryActivity launchFragment");
        switch (category) {
            case CALL:
                setFragment(new CallSettingFragment());
                break;
            case CHAT:
                setFragment(new ChatSettingFragment());
                break;
            case PTT:
                setFragment(new PttSettingFragment(getSettingsCategoryViewModel()));
                break;
            case NUMBERING:
                setFragment(new NumberingFragment(getSettingsCategoryViewModel()));
                break;
            case CONTACTS:
                setFragment(new ContactsSettingFragment(getSettingsCategoryViewModel()));
                break;
            case NOTIFICATION:
                setFragment(new NotificationSettingFragment(getSettingsCategoryViewModel()));
                break;
            case CHANGE_STATUS:
                setFragment(new ChangeStatusSettingFragment((getSettingsCategoryViewModel())));
                break;
            case HEALTH_CARE:
                setFragment(new HealthCarePreferencesFragment((getSettingsCategoryViewModel())));
                break;
            case BROADCAST_MESSAGE:
                setFragment(new BroadcastMessageSettingFragment((getSettingsCategoryViewModel())));
                break;
            default:
                setFragment(new CallSettingFragment());
        }

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.flContainer, getFragment())
                .commit();
    }

    /**
     * Subclasses decide which view model implementation backs the category screens.
     */
    public abstract CallSettingViewModel createViewModel(Application application, ScheduleRepository scheduleRepository, boolean isMagicDialReady);

    /**
     * Returns the stored view model when set; otherwise it builds one the same way onCreate does
     * but does not store it, so each such call yields a new instance.
     */
    public final CallSettingViewModel getViewModel() {
        Logger.log("RootSettingsCategoryActivity getViewModel");
        if (settingsCategoryViewModel != null) {
            return getSettingsCategoryViewModel();
        }

        Application application = getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
        ScheduleRepository scheduleRepository = ScheduleRepository.getInstance(this, ScheduleRemoteDataSource.Companion.getInstance(this, AppSettings.isHttpNumberingPlanUsed(this), (int) AppSettings.getStoredServerTimezone(this)));
        Intrinsics.checkNotNullExpressionValue(scheduleRepository, "getInstance(...)");
        return createViewModel(application, scheduleRepository, RootLoginActivity.magicDialEnabled && PermissionChecker.isGranted(this));
    }

    /**
     * Reading this before setCategory throws UninitializedPropertyAccessException, so the null
     * return is never reached; the fragment, view model and toolbar getters below follow the same
     * rule.
     */
    public final Category getCategory() {
        Category category = this.category;
        if (category != null) {
            return category;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("category");
            return null;
        }
    }

    /**
     * Rejects null, so once a field has been set through its setter it cannot go back to unset;
     * the other setters do the same.
     */
    public final void setCategory(Category category) {
        Intrinsics.checkNotNullParameter(category, "<set-?>");
        this.category = category;
    }

    public final Fragment getFragment() {
        Fragment fragment = this.fragment;
        if (fragment != null) {
            return fragment;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fragment");
            return null;
        }
    }

    public final void setFragment(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<set-?>");
        this.fragment = fragment;
    }

    public final CallSettingViewModel getSettingsCategoryViewModel() {
        CallSettingViewModel callSettingViewModel = this.settingsCategoryViewModel;
        if (callSettingViewModel != null) {
            return callSettingViewModel;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("settingsCategoryViewModel");
            return null;
        }
    }

    public final void setSettingsCategoryViewModel(CallSettingViewModel callSettingViewModel) {
        Intrinsics.checkNotNullParameter(callSettingViewModel, "<set-?>");
        this.settingsCategoryViewModel = callSettingViewModel;
    }

    public final Toolbar getToolbar() {
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            return toolbar;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            return null;
        }
    }

    public final void setToolbar(Toolbar toolbar) {
        Intrinsics.checkNotNullParameter(toolbar, "<set-?>");
        this.toolbar = toolbar;
    }
}
