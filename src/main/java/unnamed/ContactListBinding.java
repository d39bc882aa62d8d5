/*
 * Typed handles to the views of the contact_list layout. inflate builds the tree and hands its
 * root to bind, which finds each view by id once and passes them to the private constructor. The
 * fields cover a swipe-refresh container around a fast-scroll list, plus a placeholder group of an
 * image and a text.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import com.welsanor.contacts.R;

/**
 * View binding of layout contact_list, in the form the Android build generates it (view binding is not
 * run in this build).
 */
public final class ContactListBinding {
    private final FrameLayout rootView;

    /**
     * Found by id under the root. findViewById also matches the root itself, so this may be the
     * same view as getRoot.
     */
    public final FrameLayout parentLayout;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final FastScrollRecyclerView recyclerView;
    public final LinearLayout emptyPlaceHolder;
    public final ImageView placeHolderImage;
    public final TextView placeHolderText;

    private ContactListBinding(FrameLayout rootView, FrameLayout parentLayout, SwipeRefreshLayout swipeRefreshLayout, FastScrollRecyclerView recyclerView, LinearLayout emptyPlaceHolder, ImageView placeHolderImage, TextView placeHolderText) {
        this.rootView = rootView;
        this.parentLayout = parentLayout;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.recyclerView = recyclerView;
        this.emptyPlaceHolder = emptyPlaceHolder;
        this.placeHolderImage = placeHolderImage;
        this.placeHolderText = placeHolderText;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ContactListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContactListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so bind gets the layout's root, not parent. Attaching happens
        // separately below, and parent must then be non-null.
        View root = inflater.inflate(R.layout.contact_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * There are no null checks. An id missing from the layout leaves its field null, and a view of
     * a different type, or a root that is not a FrameLayout, throws ClassCastException here.
     */
    public static ContactListBinding bind(View rootView) {
        return new ContactListBinding((FrameLayout) rootView,
                (FrameLayout) rootView.findViewById(R.id.parentLayout),
                (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout),
                (FastScrollRecyclerView) rootView.findViewById(R.id.recyclerView),
                (LinearLayout) rootView.findViewById(R.id.emptyPlaceHolder),
                (ImageView) rootView.findViewById(R.id.placeHolderImage),
                (TextView) rootView.findViewById(R.id.placeHolderText));
    }
}
