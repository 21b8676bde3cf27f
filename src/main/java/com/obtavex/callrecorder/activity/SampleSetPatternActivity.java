/*
 * Extends the pattern library's set screen with two hooks. onSetPattern stores the hash once the
 * user has drawn the pattern and confirmed it. onConfirmed holds back the library's own completion
 * until a recovery key is entered in a dialog that cannot be dismissed. The tests draw twice,
 * enter the key, and expect MainActivity to start and this screen to finish.
 */
package com.obtavex.callrecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.utils.Utils;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

/**
 * Pattern setup: saves the SHA-1 of the new pattern under PATTERN_PASS, asks for the recovery key
 * that ForgotActivity checks, then opens the main screen.
 */
public class SampleSetPatternActivity extends SetPatternActivity {

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // Only the SHA-1 string is kept, and the confirm screen compares against it. A new pattern
        // replaces the old one under the same key.
        Utils.setPrefString(this, AppConfig.PATTERN_PASS, PatternUtils.patternToSha1String(pattern));
    }

    @Override
    protected void onConfirmed() {
        final EditText editText = new EditText(this);
        // The dialog is non-cancelable, so the screen cannot be left before a key is stored. An
        // empty entry is stored as "", and ForgotActivity then accepts no key at all.
        new AlertDialog.Builder(this).setTitle(R.string.recovery_key_title).setView(editText).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.setPrefString(SampleSetPatternActivity.this, AppConfig.FORGOT_KEY, editText.getText().toString());
                        startActivity(new Intent(SampleSetPatternActivity.this, MainActivity.class));
                        // The superclass call is deferred into the button handler, so the
                        // library's completion runs only after the key is saved and MainActivity
                        // is started.
                        SampleSetPatternActivity.super.onConfirmed();
                    }
                }).show();
    }
}
