package com.weldero.ynwmelly;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content layout before the subclass looks
 * its views up; onPostCreate, once those views exist, colours its controls.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * No colour set: the control keeps its own, or its theme's.
     */
    private static final int NO_COLOR = -1;

    /**
     * The app's ad settings; no ad network is set for this app.
     */
    public static class AdSettings {
        /** True when ads of the given network are on; "none" names no network. */
        public boolean isEnabled(final Context context, final String network) {
            return network != null && !"none".equals(network);
        }
    }

    /** The class names of the app's screens, its home screen first. */
    public abstract String[] getActivityClasses( );

    protected abstract String getActivityTitle( );

    protected abstract boolean isAdsEnabled( );

    protected abstract void setContentLayout( );

    protected abstract void applyControlColors(int musicControlsColor, int optionsMenuColor);

    /** Loads the ads of this screen; subclasses add their own after calling this. */
    public void refreshAds( ) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout( );
        setTitle(getActivityTitle( ));
        // Only a screen other than the home screen can go up.
        final String[] classes = getActivityClasses( );
        final ActionBar actionBar = getSupportActionBar( );
        if (actionBar != null && classes.length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(!getClass( ).getName( ).equals(classes[0]));
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyControlColors(NO_COLOR, NO_COLOR);
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
        if (isAdsEnabled( )) {
            refreshAds( );
        }
    }

    @Override
    public boolean onSupportNavigateUp( ) {
        finish( );
        return true;
    }

    protected void setActivityTitle(final int titleRes) {
        setTitle(titleRes);
    }

    /** Completes the options menu the subclass inflated; true shows it. */
    protected boolean createOptionsMenu(final MenuInflater inflater, final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
