/*
 * Edits two ConfigManager settings: whether a custom DNS server is used, and its address. Both are
 * loaded into the views and stored only when Save is pressed, after which the window closes.
 */
package net.caldenor.app.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.materialswitch.MaterialSwitch;

import net.caldenor.app.R;
import net.caldenor.app.core.ConfigManager;

/**
 * Sets a DNS server of the user's own for the next connection.
 */
public class DnsWindow extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dns_window);
        final ConfigManager config = ConfigManager.getInstance(getApplicationContext());

        final MaterialSwitch dns_custom = (MaterialSwitch) findViewById(R.id.dns_custom_onoff);
        final EditText dns_ip = (EditText) findViewById(R.id.dns_custom_ip);
        Button save = (Button) findViewById(R.id.dns_save);
        dns_custom.setChecked(config.getDnsCustom());
        dns_ip.setText(config.getCustomDnsIP());

        save.setOnClickListener(v -> {
            config.setDnsCustom(dns_custom.isChecked());
            // No format check is done here. Only the surrounding spaces are removed before
            // storing, so an empty entry is saved as an empty address.
            config.setCustomDnsIP(dns_ip.getText().toString().trim());
            Toast.makeText(getApplicationContext(), "저장되었습니다.", Toast.LENGTH_SHORT).show();
            // Leaving with back instead of Save discards both edits.
            finish();
        });
    }
}
