package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of the app's screens. A screen sets its layout in setContentView() and names its
 * toolbar R.id.toolbar. A top-level screen gets a navigation drawer listing the app's top-level
 * screens by title; a detail screen gets Up instead, which closes it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen is reached through the app's navigation of a given style; the
     * "material" style is the navigation drawer, which lists the top-level screens.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String name = activity.getClass().getSimpleName();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The top-level screens, by class name relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Takes the colours of the toolbar's image; -1 stands for a colour the image does not give.
     * The screens have no toolbar image, so nothing calls it and they keep the theme's colours.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (isDetailActivity()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else if (drawerLayout != null && isParentReachable()) {
            setUpDrawer(drawerLayout);
        }
    }

    private void setUpDrawer(final DrawerLayout drawerLayout) {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, (Toolbar) findViewById(R.id.toolbar),
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = TitleResolver.getTitle(this, i);
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                if (!classNames[position].equals(AndromoActivity.this.getClass().getSimpleName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this,
                            getPackageName() + "." + classNames[position]));
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // Ads load once the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Loads the screen's ads after the screen has been shown.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a screen's options menu; without settings, the menu loses its Settings item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean settings) {
        if (!settings) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
