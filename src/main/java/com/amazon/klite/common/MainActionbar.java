/*
 * Custom top bar inflated from main_action_bar, whose controls each screen turns on or off through
 * setters. initViews looks up every child view, wires back to the host activity's back handling
 * and search to a toast, then hides every optional control. Search and share both reposition the
 * last-updated label, pinning it to the right edge when they hide their button. Share sends plain
 * text to one messaging app named in resources and falls back to that app's store listing.
 */
package com.amazon.klite.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import unnamed.AppUtils;
import unnamed.AuthRequest2;
import unnamed.MapAccountHelper;
import unnamed.Metrics;

public class MainActionbar extends RelativeLayout {

    private Context context;
    public ToggleButton bookmarkButton;
    private RelativeLayout rootLayout;
    private RelativeLayout loginContainer;
    private RelativeLayout backButtonContainer;
    private RelativeLayout searchContainer;
    private RelativeLayout shareContainer;
    private TextView titleText;
    private TextView lastUpdatedText;
    private View spaceView;

    public MainActionbar(Context context) {
        super(context);
        initViews(context);
    }

    public MainActionbar(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }

    /**
     * Runs from both constructors. Every looked-up view must exist in the layout or the setter
     * calls below throw, and the back click casts the context to MainActivity, so the bar must
     * live in that activity.
     */
    private void initViews(Context context) {
        this.context = context;
        // With attachToRoot true, inflate returns this view itself, so rootLayout is the action
        // bar and the lookups search its newly inflated children.
        rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.main_action_bar, this, true);
        titleText = (TextView) rootLayout.findViewById(R.id.main_action_bar_title);
        spaceView = (View) rootLayout.findViewById(R.id.main_action_bar_space);
        lastUpdatedText = (TextView) rootLayout.findViewById(R.id.main_action_bar_last_updated_time);
        backButtonContainer = (RelativeLayout) rootLayout.findViewById(R.id.main_action_bar_back_button_cont);
        searchContainer = (RelativeLayout) rootLayout.findViewById(R.id.main_action_bar_search_button_cont);
        shareContainer = (RelativeLayout) rootLayout.findViewById(R.id.main_action_bar_share_button_cont);
        loginContainer = (RelativeLayout) rootLayout.findViewById(R.id.main_action_bar_login_button_cont);
        bookmarkButton = (ToggleButton) rootLayout.findViewById(R.id.main_action_bar_bookmark_icon);


        backButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)context).onBackPressed();
            }
        });
        searchContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "Buzz search selected.", Toast.LENGTH_SHORT).show();
            }
        });
        // Every optional control starts hidden until a screen enables it, and the search and share
        // calls here leave the last-updated label pinned right.
        setHomeEnabled(false);
        setSearchEnabled(false);
        setShareEnabled(false);
        setLoginButton(false, null, null);
        setLastUpdatedTimeVisible(false);
        setBookmarkButton(false, null, null);
    }

    /**
     * Adds or removes the parent-right rule on the label's own params, then sets them back so the
     * changed rule is applied at the next layout.
     */
    private void setLastUpdatedAlignedEnd(boolean isEnd) {
        LayoutParams layoutParams = (LayoutParams) lastUpdatedText.getLayoutParams();
        if (isEnd) {
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
        } else {
            layoutParams.removeRule(ALIGN_PARENT_RIGHT);
        }
        lastUpdatedText.setLayoutParams(layoutParams);
    }

    public final void setLastUpdatedTimeVisible(boolean isVisible) {
        lastUpdatedText.setVisibility(isVisible ? VISIBLE : GONE);
    }


    /**
     * When shown, a click starts account registration with webview sign-in for the given activity
     * and callback. Hiding only hides and disables the container and leaves any earlier listener
     * attached.
     */
    final public void setLoginButton(boolean showLoginBtn, final Activity activity, final MapAccountHelper.LoginCallback callback) {
        if (showLoginBtn) {
            loginContainer.setVisibility(View.VISIBLE);
            loginContainer.setEnabled(true);
            loginContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapAccountHelper.registerAccount(activity, AuthRequest2.WebviewSignin, callback);
                }
            });
        } else {
            loginContainer.setVisibility(View.GONE);
            loginContainer.setEnabled(false);
        }
    }

    /**
     * When hidden, the listener and delegate passed in are ignored and the ones set earlier stay
     * on the button.
     */
    public final void setBookmarkButton(boolean showBookmarkBtn, View.OnClickListener onClickListener, View.AccessibilityDelegate delegate){
        bookmarkButton.setVisibility(showBookmarkBtn ? VISIBLE : GONE);

        if(showBookmarkBtn){
            bookmarkButton.setOnClickListener(onClickListener);
            bookmarkButton.setAccessibilityDelegate(delegate);
        }
    }

    public void setBookmarkButtonChecked(boolean checked) {
        bookmarkButton.setChecked(checked);
    }

    /**
     * This override never calls super, so the bar itself gets no listener, and the
     * back-to-activity listener set in initViews is replaced.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        // Clicks on the action bar are routed to the back button container.
        backButtonContainer.setOnClickListener(onClickListener);
    }

    public void setHomeEnabled(boolean isHome) {
        if (isHome) {
            backButtonContainer.setVisibility(VISIBLE);
            backButtonContainer.setEnabled(true);
        } else {
            backButtonContainer.setVisibility(GONE);
            backButtonContainer.setEnabled(false);
        }
    }

    public void setLastUpdatedTimeText(String time) {
        lastUpdatedText.setText(time);
    }

    public void setSpaceOnClickListener(OnClickListener clickListener) {
        spaceView.setOnClickListener(clickListener);
    }

    /**
     * Search and share each set the label's alignment, so whichever is called last wins. For
     * example, enabling search and then disabling share leaves the label pinned right.
     */
    public void setSearchEnabled(boolean isSearch) {
        if (isSearch) {
            searchContainer.setVisibility(VISIBLE);
            searchContainer.setEnabled(true);
            setLastUpdatedAlignedEnd(false);
        } else {
            searchContainer.setVisibility(GONE);
            searchContainer.setEnabled(false);
            setLastUpdatedAlignedEnd(true);
        }
    }

    public void setShareEnabled(boolean isShare) {
        if (isShare) {
            shareContainer.setVisibility(VISIBLE);
            shareContainer.setEnabled(true);
            setLastUpdatedAlignedEnd(false);
        } else {
            shareContainer.setVisibility(GONE);
            shareContainer.setEnabled(false);
            setLastUpdatedAlignedEnd(true);
        }
    }

    /**
     * This only installs the listener; setShareEnabled(true) is still needed to show and enable
     * the button.
     */
    public void setShareOnClickListener(final String shareText) {
        shareContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String playStoreName = context.getString(R.string.whatsapp_package_name);

                // setPackage limits the send intent to that single app, so if it is absent
                // startActivity throws ActivityNotFoundException instead of showing a chooser.
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, shareText)
                        .setPackage(playStoreName)
                        .setType("text/plain");

                try {
                    Log.i("MainActionbar", "Sharing via WhatsApp");
                    context.startActivity(intent);
                    // The share metric is logged only when startActivity returns without throwing.
                    Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT,
                            Metrics.EventName.ARTICLE_SHARE_SENT, 1.0, context);
                } catch (ActivityNotFoundException e) {
                    // The target app is not installed; open its store listing instead.
                    AppUtils.openPlayStoreListing(context, playStoreName);
                }
            }
        });
    }

    public void setTitle(String title){
        titleText.setText(title);
    }
}
