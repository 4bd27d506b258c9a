/*
 * Lets the user pick the light or dark theme from a radio group with two buttons, built in code
 * with no layout file. onCreate reads the current theme from the intent, styles the screen with
 * it, checks the matching button and only then attaches the listener. The first change the user
 * makes sets the result and closes the screen. The up arrow closes the screen without a result,
 * and onResume and onPause report the screen to ReadingStreamsLogger.
 */
package com.amazon.klite.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amazon.klite.R;

import unnamed.ReadingStreamsLogger;

/**
 * Theme picker, started by the settings page with request code 1 and the current theme in the
 * boolean extra "IsDark". Picking a theme finishes the screen with RESULT_OK and the picked theme
 * in "IsDark"; the caller stores it and rebuilds its screen. Leaving with back changes nothing.
 */
public class ThemePreferenceActivity extends Activity {
    public static final String EXTRA_IS_DARK = "IsDark";

    private boolean currentlyDark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra counts as the light theme.
        currentlyDark = getIntent().getBooleanExtra(EXTRA_IS_DARK, false);
        // The picker is shown in the theme that is in use, like the screen that opened it.
        setTheme(currentlyDark ? R.style.AppTheme_Dark : R.style.AppTheme);
        // setTheme must come before super.onCreate so the window and its views are built with the
        // chosen style.
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_theme);
        // getActionBar is null under a theme without an action bar; then no up arrow is shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 16 dp converted to pixels and used for the group and both buttons; on a screen of
        // density 2.0 this gives 32 px.
        final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(padding, padding, padding, padding);
        RadioButton light = newChoice(R.string.theme_title_light, padding);
        // final so the listener can compare the checked id against it.
        final RadioButton dark = newChoice(R.string.theme_title_dark, padding);
        group.addView(light);
        group.addView(dark);
        // check works with the ids newChoice generated, which is why every button gets one.
        group.check(currentlyDark ? dark.getId() : light.getId());
        // Listening starts after the current theme is checked, so only a pick by the user answers.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Intent result = new Intent();
                // Any checked id other than the dark button's means light.
                result.putExtra(EXTRA_IS_DARK, checkedId == dark.getId());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private RadioButton newChoice(int textId, int padding) {
        RadioButton button = new RadioButton(this);
        // Views made in code have no id, and RadioGroup tracks the checked button by id, so each
        // button gets a generated one.
        button.setId(View.generateViewId());
        button.setText(textId);
        // 18 sp, so the text scales with the user's font size setting.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back: finishing without setResult leaves the default canceled
        // result, so the caller keeps its theme.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes to the front; onPause makes the matching call with
        // recordScreen.
        ReadingStreamsLogger.getInstance(getBaseContext())
                .recordEventFlush(ReadingStreamsLogger.Screen.THEME_PREFERENCE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReadingStreamsLogger.getInstance(getBaseContext())
                .recordScreen(ReadingStreamsLogger.Screen.THEME_PREFERENCE);
    }
}
