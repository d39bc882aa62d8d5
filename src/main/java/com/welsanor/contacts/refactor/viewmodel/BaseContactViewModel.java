/*
 * Holds the LiveData state shared by the contact screens' view models, and the helpers that change
 * it. A subclass shows progress before a request, then passes the outcome to handleResult or
 * deliverResult. These hide the progress, record a failure in error and then call the subclass's
 * handler. Contact events go out through postContactEvent. Every update uses setValue, so these
 * methods must be called on the main thread.
 */
package com.welsanor.contacts.refactor.viewmodel;

import android.content.Context;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;

import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.frsiplibrary.network.retro.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.JobKt;
import unnamed.ApiError;
import unnamed.BaseViewModel;
import unnamed.ContactEvent;
import unnamed.Logger;

/**
 * Base of the contact screens' view models: the repository they read, the progress shown while a
 * request runs and the error of the last failed one.
 */
public abstract class BaseContactViewModel extends BaseViewModel {

    private final ContactsRepository repository;
    /**
     * Starts false, so an observer attached before any request sees no spinner.
     */
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showPlaceholder = new MutableLiveData<>(false);
    /**
     * Has no initial value, so observers receive nothing until the first event is posted.
     */
    private final MutableLiveData<ContactEvent> contactEvents = new MutableLiveData<>();
    private final MutableLiveData<ApiError> error = new MutableLiveData<>();

    public BaseContactViewModel(ContactsRepository repository) {
        this.repository = repository;
    }

    public Context getContext() {
        return repository.getContext();
    }

    /**
     * Returns the same repository context as getContext.
     */
    public Context appContext() {
        return repository.getContext();
    }

    /** True while a request of this screen runs (the pull-to-refresh spinner). */
    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    /** True when the screen has nothing to show. */
    public LiveData<Boolean> getShowPlaceholder() {
        return showPlaceholder;
    }

    /** What happened to a contact of this screen (saved, deleted, selected). */
    public LiveData<ContactEvent> getContactEvents() {
        return contactEvents;
    }

    /** The error of the last request that failed. */
    public LiveData<ApiError> getError() {
        return error;
    }

    public void showProgress() {
        refreshing.setValue(true);
    }

    /**
     * Sets the same refreshing flag as showProgress; there is no separate loading state.
     */
    public void showLoading() {
        showProgress();
    }

    public void hideProgress() {
        refreshing.setValue(false);
    }

    protected void postContactEvent(ContactEvent event) {
        // setValue keeps only the latest value, so an observer that is inactive while two events
        // are posted receives only the second.
        contactEvents.setValue(event);
    }

    /** Nothing is selected any more (a bulk action finished). */
    public void resetSelection() {
        postContactEvent(ContactEvent.SelectionCleared.INSTANCE);
    }

    /**
     * Ends the progress of a request and hands its result on; a failure is kept as the screen's
     * error first.
     */
    public <T> void handleResult(Result<? extends T> result, Function1<? super Result<? extends T>, Unit> handler) {
        // Progress is hidden before the handler runs, so a handler that starts another request and
        // shows progress again is not overridden afterwards.
        hideProgress();
        if (result.getStatus() == Result.Status.ERROR) {
            Logger.error("Request failed: %s", result.getError());
            // The error is set before the handler runs, so observers already have it when the
            // handler reacts. A success leaves the previous error value in place.
            error.setValue(result.getError());
        }
        handler.invoke(result);
    }

    /**
     * As handleResult, for the list screens: the placeholder shows when a success brings no data.
     */
    public <T> void deliverResult(Result<? extends T> result, Function1<? super Result<? extends T>, Unit> handler) {
        // True only for a success whose data is null. For example, SUCCESS with null data shows
        // the placeholder, while ERROR or any other status hides it.
        showPlaceholder.setValue(result.getStatus() == Result.Status.SUCCESS && result.getData() == null);
        handleResult(result, handler);
    }

    /** Cancels the requests of this screen still running; a newer one replaces them. */
    public void cancelPendingRequests() {
        // Cancels the children of the viewModelScope's job but not the job itself, so the scope
        // can still start the next request. The null means no cancellation cause is given.
        JobKt.cancelChildren(ViewModelKt.getViewModelScope(this).getCoroutineContext(), null);
        hideProgress();
    }

    /** Loads the avatar of a user (or group) into the view, showing the placeholder until then. */
    public void loadPhoto(ImageView imageView, String user, boolean isGroup, int placeholder) {
        repository.getSmallAvatar(imageView, user, isGroup, placeholder, null);
    }

    protected ContactsRepository getRepository() {
        return repository;
    }
}
