/*
 * Lets a user who cannot draw the pattern set a new one. The confirm screen's right button opens
 * this screen. The typed key is checked against the one SampleSetPatternActivity saved, and only a
 * match reaches pattern setup.
 */
package com.obtavex.callrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.utils.Utils;

/**
 * Forgotten pattern: the recovery key saved under FORGOT_KEY clears the saved pattern and opens
 * pattern setup. A wrong or empty key changes nothing.
 */
public class ForgotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        final EditText edtKey = (EditText) findViewById(R.id.edt_key);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = edtKey.getText().toString();
                // The isEmpty check matters because getPrefString returns "" when no key was ever
                // saved, so an empty entry would otherwise match and reset the pattern.
                if (!key.isEmpty() && key.equals(Utils.getPrefString(ForgotActivity.this, AppConfig.FORGOT_KEY))) {
                    // The hash is emptied before setup opens, so no old pattern stays in force if
                    // setup is left unfinished. The test expects exactly "" here.
                    Utils.setPrefString(ForgotActivity.this, AppConfig.PATTERN_PASS, "");
                    startActivity(new Intent(ForgotActivity.this, SampleSetPatternActivity.class));
                    // finish removes this screen, so Back from pattern setup does not return to
                    // the key prompt.
                    finish();
                } else {
                    Toast.makeText(ForgotActivity.this, R.string.forgot_wrong_key, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
