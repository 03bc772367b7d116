/*
 * Builds the launcher screen from two flags in the "saveState" preferences: the night-mode flag is
 * applied before the activity itself is created, and the business flag picks which fragment pair
 * fills the two-page pager. The options menu shows both flags as checked items. Picking an item
 * stores the opposite value and recreates the activity, so the new onCreate reads it. Each create
 * also asks for storage permission when reading is not granted, and starts the CheckForNewFiles
 * service.
 */
package com.syrino.wss;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syrino.wss.ui.main.BusinessDownloadFragment;
import com.syrino.wss.ui.main.BusinessUploadFragment;
import com.syrino.wss.ui.main.CheckForNewFiles;
import com.syrino.wss.ui.main.DownloadFragment;
import com.syrino.wss.ui.main.UploadFragment;

/**
 * The launcher: two tabs, Status and Saved, over the WhatsApp or the WhatsApp Business folders as
 * BUSINESS says, in the night mode that MODE keeps.
 */
public class MainActivity extends BaseActivity {
    /**
     * Request code passed with the storage permission request in onCreate.
     */
    static final int STORAGE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        saveState = getSharedPreferences("saveState", MODE_PRIVATE);
        // This runs before super.onCreate so the first inflation already uses the stored mode;
        // with no stored value the app starts in day mode.
        AppCompatDelegate.setDefaultNightMode(saveState.getBoolean(MODE, false)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read once and captured by the adapter, so a later change only takes effect through the
        // recreate in onOptionsItemSelected.
        final boolean business = saveState.getBoolean(BUSINESS, false);
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // getItemCount is fixed at 2, so position is 0 for the Status page or 1 for the
                // Saved page.
                if (position == 0) {
                    return business ? new BusinessUploadFragment() : new UploadFragment();
                }
                return business ? new BusinessDownloadFragment() : new DownloadFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // The tab positions match the adapter's, so tab 0 is titled Status over the status
        // fragment.
        new TabLayoutMediator(tabs, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(position == 0 ? R.string.tab_status : R.string.tab_saved);
            }
        }).attach();

        // The fragments list the folders again when they resume, so the grid fills once this is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
        // This also runs on every recreate after a menu pick, not only on first launch.
        startService(new Intent(this, CheckForNewFiles.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The checked states come from the stored flags, so after a recreate the menu shows the
        // value that was just flipped.
        menu.findItem(R.id.business).setChecked(saveState.getBoolean(BUSINESS, false));
        menu.findItem(R.id.dark_mode).setChecked(saveState.getBoolean(MODE, false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        String key;
        if (item.getItemId() == R.id.business) {
            key = BUSINESS;
        } else if (item.getItemId() == R.id.dark_mode) {
            key = MODE;
        } else {
            // Items other than the two flags are left to the base class.
            return super.onOptionsItemSelected(item);
        }
        // The inverse of the item's current check is stored, and the item itself is not re-checked
        // here; for example, dark mode unchecked stores true, and the recreated activity then
        // starts in night mode with the item checked.
        saveState.edit().putBoolean(key, !item.isChecked()).apply();
        if (key.equals(BUSINESS)) {
            // recreate() is to make the other pair of tabs, not restore this one.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                transaction.remove(fragment);
            }
            // commitNow finishes the removal before recreate() saves the activity state, which a
            // pending commit would not.
            transaction.commitNow();
        }
        // The dark-mode path recreates without removing fragments; only the night mode differs
        // afterwards.
        recreate();
        return true;
    }
}
