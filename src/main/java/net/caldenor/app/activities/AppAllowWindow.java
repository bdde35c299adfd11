/*
 * Lets the user edit the per-app VPN list kept in ConfigManager. A switch stores whether the list
 * means include or exclude, and each row's check box adds or removes one package name. The
 * activity builds a PackageAdapter, fills it on a background thread and narrows it through the
 * adapter's filter as the search text changes. Every change is written to ConfigManager at once,
 * so the window has no save step.
 */
package net.caldenor.app.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;

/**
 * Chooses the apps whose traffic uses the VPN (include) or stays outside it (exclude); the next
 * connection applies the choice.
 */
public class AppAllowWindow extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_allow_window);
        final ConfigManager config = ConfigManager.getInstance(getApplicationContext());

        MaterialSwitch include = (MaterialSwitch) findViewById(R.id.app_allow_include);
        include.setChecked(config.getAppAllowIsInclude());
        // The mode is stored on every toggle, and the stored package list is left as it is.
        include.setOnCheckedChangeListener((button, checked) -> config.setAppAllowIsInclude(checked));

        final PackageAdapter adapter = new PackageAdapter(this, this);
        RecyclerView app_list = (RecyclerView) findViewById(R.id.app_list);
        app_list.setLayoutManager(new LinearLayoutManager(this));
        app_list.setAdapter(adapter);
        // The list is loaded on a new thread, so the window shows before the apps are listed.
        new Thread(() -> adapter.populateList(AppAllowWindow.this)).start();

        EditText search = (EditText) findViewById(R.id.app_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the list with the whole current search text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * A row's box carries its package name as tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ConfigManager config = ConfigManager.getInstance(getApplicationContext());
        String packageName = (String) button.getTag();
        // The contains check keeps a package from being added twice when its box is set again.
        // Unchecking removes one occurrence, and a package that is not in the list leaves the list
        // unchanged.
        ArrayList<String> list = config.getAppAllowList();
        if (checked && !list.contains(packageName))
            list.add(packageName);
        else if (!checked)
            list.remove(packageName);
        // The whole list is read, changed and written back for each single box change.
        config.setAppAllowList(list);
    }
}
