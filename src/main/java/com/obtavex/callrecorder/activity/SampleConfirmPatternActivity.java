/*
 * Lock screen that checks a drawn pattern against the SHA-1 string stored in preferences under
 * PATTERN_PASS. If no pattern has been stored, it opens SampleSetPatternActivity and closes. After
 * a correct pattern, the "type" extra selects the next screen: 0, also the default, opens
 * MainActivity, and 1 opens the set-pattern screen so the user can change it. "Forgot" opens
 * ForgotActivity.
 */
package com.obtavex.callrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.utils.Utils;

import java.util.List;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

public class SampleConfirmPatternActivity extends ConfirmPatternActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty stored string means no pattern has been set yet, so there is nothing to check
        // against.
        if(Utils.getPrefString(this, AppConfig.PATTERN_PASS).isEmpty()){
            startActivity(new Intent(SampleConfirmPatternActivity.this,SampleSetPatternActivity.class));
            finish();
        }

    }

    @Override
    protected boolean isStealthModeEnabled() {
        return false;
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // Compare against the stored SHA-1 of the saved pattern
       String patternSha1 = Utils.getPrefString(this,AppConfig.PATTERN_PASS);

        // TextUtils.equals also returns true when both values are null, and false when only one
        // is.
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), patternSha1);
    }

    @Override
    protected void onForgotPassword() {
        startActivity(new Intent(SampleConfirmPatternActivity.this,ForgotActivity.class));
        super.onForgotPassword();
    }

    @Override
    protected void onConfirmed() {
       // Any other type value opens no new screen before the confirmation finishes.
       int type= getIntent().getIntExtra("type",0);
        if (type == 0)
            startActivity(new Intent(SampleConfirmPatternActivity.this,MainActivity.class));
        else if (type == 1)
            startActivity(new Intent(SampleConfirmPatternActivity.this,SampleSetPatternActivity.class));
        super.onConfirmed();
    }
}
