/*
 * Puts off fragment lifecycle calls until a presenter exists and then replays them on it. Each
 * call goes through schedule. With a presenter it runs at once; without one it is queued, its
 * bundle is merged into savedBundle and loadPresenter is asked again. Pause, resume, start and
 * stop are not queued. Without a presenter they trim the queue's tail instead. onCreateView shows
 * a services error layout while no presenter is present.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Queues lifecycle calls until the presenter has been loaded and then runs them on it.
 * Sub classes override loadPresenter to supply the presenter.
 */
public abstract class FragmentDelegate<T extends PresenterDelegate> {

	/**
	 * Stays null until loading supplies it; every lifecycle method branches on it.
	 */
	public T presenter;
	/**
	 * Merged copy of every non-null bundle given to schedule before the presenter exists;
	 * onSaveInstanceState hands it back out.
	 */
	public Bundle savedBundle;
	/**
	 * Created on the first queued action, so it is null until then.
	 */
	public LinkedList<PendingAction> pendingActions;

	/**
	 * Builds a vertical layout with the availability error message. A button is added only when a
	 * resolution intent exists for the error code.
	 */
	public static void showPlayServicesError(final FrameLayout parent) {
		ServiceAvailability instance = ServiceAvailability.getInstance();
		Context context = parent.getContext();
		int errorCode = instance.getAvailabilityCode(context);
		String message = ServiceErrorText.getErrorMessage(context, errorCode);
		String buttonText = ServiceErrorText.getErrorButtonText(context, errorCode);
		LinearLayout parentLayout = new LinearLayout(parent.getContext());
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setLayoutParams(
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		parent.addView(parentLayout);

		TextView textView = new TextView(parent.getContext());
		textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		textView.setText(message);
		parentLayout.addView(textView);

		Intent intent = instance.getErrorResolutionIntent(context, errorCode, null);
		if (intent != null) {
			Button button = new Button(context);
			button.setId(android.R.id.button1);
			button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			button.setText(buttonText);
			parentLayout.addView(button);
			button.setOnClickListener(new StartIntentClickListener(context, intent));

		}
	}

	public T getPresenter() {
		return presenter;
	}

	public void showErrorLayout(FrameLayout parent) {
		showPlayServicesError(parent);
	}

	public abstract void loadPresenter(PresenterCallback<T> callback);

	public void onCreate(final Bundle paramBundle) {
		// paramBundle is passed twice: as the bundle to keep while waiting and as the action's own
		// argument.
		schedule(paramBundle, new CreateAction(this, paramBundle));
	}

	public View onCreateView(LayoutInflater inflater, final ViewGroup parent, final Bundle paramBundle) {
		FrameLayout parentLayout = new FrameLayout(inflater.getContext());
		schedule(paramBundle, new CreateViewAction(this, parentLayout, inflater, parent, paramBundle));
		// The frame is returned even without a presenter, so the queued view action can fill it
		// later.
		if (presenter == null) {
			showErrorLayout(parentLayout);
		}
		return parentLayout;
	}

	public void onDestroyView() {
		schedule(null, new DestroyViewAction(this));
	}

	public void onPause() {
		if (presenter != null) {
			presenter.onPause();
		} else {
			// Example: with queued states [1, 5, 2], unwindActions(2) removes 2, then 5, and stops
			// at 1.
			unwindActions(1);
		}
	}

	public void onResume() {
		if (presenter != null) {
			presenter.onResume();
		} else {
			unwindActions(2);
		}
	}

	public void onAttach(Activity activity, Bundle bundle, final Bundle paramBundle) {
		schedule(paramBundle, new AttachAction(this, activity, bundle, paramBundle));
	}

	public void onDetach() {
		schedule(null, new DetachAction(this));
	}

	public void onLowMemory() {
		if (presenter != null) {
			presenter.onLowMemory();
		}
	}

	public void onSaveInstanceState(Bundle paramBundle) {
		if (presenter != null) {
			presenter.onSaveInstanceState(paramBundle);
		} else if (savedBundle != null) {
			// While no presenter exists, the bundles gathered so far are saved so they survive
			// recreation.
			paramBundle.putAll(savedBundle);
		}
	}

	public void onStart() {
		if (presenter != null) {
			presenter.onStart();
		} else {
			unwindActions(5);
		}
	}

	public void onStop() {
		if (presenter != null) {
			presenter.onStop();
		} else {
			unwindActions(4);
		}
	}

	// Drops queued actions from the end whose state is at or beyond the given one.
	public final void unwindActions(int maxPriority) {
		// Only the tail is trimmed; a lower state at the end stops the loop even if higher ones
		// sit before it.
		while (!pendingActions.isEmpty()) {
			if (pendingActions.getLast()
					.getState() >= maxPriority) {
				pendingActions.removeLast();
			} else {
				break;
			}
		}
	}

	public final PresenterCallback<T> presenterCallback = new PresenterReadyCallback(this);

	public final void schedule(final Bundle bundle, final PendingAction action) {
		if (presenter != null) {
			action.execute(presenter);
			return;
		}

		if (pendingActions == null) {
			pendingActions = new LinkedList<PendingAction>();
		}

		pendingActions.add(action);

		if (bundle != null) {
			if (savedBundle == null) {
				// Cloned so that later putAll merges do not write into the caller's bundle.
				savedBundle = (Bundle) bundle.clone();
			} else {
				savedBundle.putAll(bundle);
			}
		}

		// Called on every queued action, not just the first, so loadPresenter may be asked many
		// times before it completes.
		loadPresenter(presenterCallback);
	}
}
