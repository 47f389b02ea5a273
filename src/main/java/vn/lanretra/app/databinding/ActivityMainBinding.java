/*
 * Ties the views of the main activity layout to typed fields, so callers look each one up only
 * once. The inflate methods build the view tree from the layout resource and pass it to bind. bind
 * finds each child by id in a fixed order and either returns a binding that holds all of them or
 * throws, naming the first id it could not find. The private constructor is called only from bind,
 * after every lookup has returned a view.
 */
package vn.lanretra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.lanretra.app.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    public final LinearLayout column;

    @NonNull
    public final FrameLayout content;

    @NonNull
    public final LinearLayout errorPanel;

    @NonNull
    public final FrameLayout fullscreen;

    @NonNull
    public final View navBarScrim;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final SwipeRefreshLayout refresh;

    @NonNull
    public final Button retryButton;

    /**
     * bind passes the same cast view as both rootView and root, so getRoot() and the public root
     * field point to one object.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout root;

    @NonNull
    public final View statusBarScrim;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout column, @NonNull FrameLayout content, @NonNull LinearLayout errorPanel, @NonNull FrameLayout fullscreen, @NonNull View navBarScrim, @NonNull ProgressBar progress, @NonNull SwipeRefreshLayout refresh, @NonNull Button retryButton, @NonNull FrameLayout root, @NonNull View statusBarScrim, @NonNull WebView webView) {
        this.rootView = rootView;
        this.column = column;
        this.content = content;
        this.errorPanel = errorPanel;
        this.fullscreen = fullscreen;
        this.navBarScrim = navBarScrim;
        this.progress = progress;
        this.refresh = refresh;
        this.retryButton = retryButton;
        this.root = root;
        this.statusBarScrim = statusBarScrim;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent and no attaching, the returned tree is detached, so the caller must place
     * getRoot() into a window or container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater's own attach flag is always false here because attaching through it would
        // return the parent, which bind would then search in place of the layout root. Adding the
        // view by hand keeps bind working on the layout's root. parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Id of the view being looked up; reported if it is missing
        int id;
        // Each failed lookup breaks out of this labeled block with id still set to the view it was
        // seeking, so all the lookups share the single error path below.
        missingId: {
            id = R.id.column;
            LinearLayout column = ViewBindings.findChildViewById(rootView, id);
            if (column == null) {
                break missingId;
            }

            id = R.id.content;
            FrameLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }

            id = R.id.fullscreen;
            FrameLayout fullscreen = ViewBindings.findChildViewById(rootView, id);
            if (fullscreen == null) {
                break missingId;
            }

            id = R.id.navBarScrim;
            View navBarScrim = ViewBindings.findChildViewById(rootView, id);
            if (navBarScrim == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.refresh;
            SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.retryButton;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            // The layout's root is the view passed in, not a child found by id. The cast needs
            // that root to be a FrameLayout, or a ClassCastException is thrown.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.statusBarScrim;
            View statusBarScrim = ViewBindings.findChildViewById(rootView, id);
            if (statusBarScrim == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityMainBinding(root, column, content, errorPanel, fullscreen, navBarScrim, progress, refresh, retryButton, root, statusBarScrim, webView);
        }
        // getResourceName gives the package-qualified name, so a missing webView is reported as
        // vn.lanretra.app:id/webView rather than as a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
