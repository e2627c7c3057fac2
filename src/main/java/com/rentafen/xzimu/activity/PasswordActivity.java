/*
 * A four-digit PIN screen with two modes, chosen by the stored SP_initialPassword112 flag. With no
 * PIN yet, the user enters one and repeats it, and a match is stored. With a PIN set, the entry is
 * compared with the stored PIN. Success in either mode opens SecureFolderActivity and closes this
 * screen. checkInput redraws the four dots and acts once four digits are in; wrong entries are
 * counted in preferences with their time, and 15 in one calendar day block entry until a later
 * day.
 */
package com.rentafen.xzimu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;

import java.util.ArrayList;
import java.util.Calendar;

import app.ui.callbacks.PasswordDeleteListener;
import app.ui.callbacks.PasswordDigitListener;

import app.audio.PrefsStore;

/*
定义 PasswordActivity 类，表示数字密码输入页面。
 */
public class PasswordActivity extends AppCompatActivity {
    public Button[] digitButtons = new Button[10];  // 数字键盘按钮数组
    public ImageButton backspaceButton;  // 退格按钮
    public ImageView[] dotViews = new ImageView[4];  // 输入密码点的视图数组
    public TextView promptText;  // 提示文本视图
    public TextView forgotPasswordText;  // 忘记密码文本视图
    public ArrayList<String> firstInput = new ArrayList<>();  // 第一次输入的数字列表
    public ArrayList<String> confirmInput = new ArrayList<>();  // 确认输入的数字列表

    /**
     * checkInput counts digits in firstInput at stage 0 and in confirmInput at stage 1. Stage 1 is
     * reached only while setting a new PIN.
     */
    public int stage = 0; // 状态：0-输入，1-确认
    public PrefsStore prefs;  // 首选项存储
    /**
     * This mirrors SP_failedAttempts123, and every change here is written back at once so the
     * count survives restarts.
     */
    public int failedAttempts = 0;  // 错误尝试次数


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        prefs = new PrefsStore(this);

        // The default 0 is the epoch, which is never the same day as now, so a fresh install also
        // takes the reset path.
        long lastAttemptTime = prefs.preferences.getLong("SP_lastAttemptTime123", 0);
        long currentTime = System.currentTimeMillis();

        // 检查上次尝试时间是否为昨天或更早的时间
        if (!isSameDay(lastAttemptTime, currentTime)) {
            // 如果不是同一天，重置失败尝试次数
            failedAttempts = 0;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putInt("SP_failedAttempts123", 0);
            editor.apply();
        }
        // The count is read back after the possible reset, so it holds either 0 or the count saved
        // earlier today.
        failedAttempts = prefs.preferences.getInt("SP_failedAttempts123", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title follows the mode: verify when a PIN is stored, set otherwise.
        getSupportActionBar().setTitle(getString(prefs.getBoolean("SP_initialPassword112", false) ? R.string.password_verify : R.string.password_set));

        promptText = findViewById(R.id.tv_prompt);

        digitButtons[0] = findViewById(R.id.button_0);
        digitButtons[1] = findViewById(R.id.button_1);
        digitButtons[2] = findViewById(R.id.button_2);
        digitButtons[3] = findViewById(R.id.button_3);
        digitButtons[4] = findViewById(R.id.button_4);
        digitButtons[5] = findViewById(R.id.button_5);
        digitButtons[6] = findViewById(R.id.button_6);
        digitButtons[7] = findViewById(R.id.button_7);
        digitButtons[8] = findViewById(R.id.button_8);
        digitButtons[9] = findViewById(R.id.button_9);
        dotViews[0] = findViewById(R.id.dot_1);
        dotViews[1] = findViewById(R.id.dot_2);
        dotViews[2] = findViewById(R.id.dot_3);
        dotViews[3] = findViewById(R.id.dot_4);
        backspaceButton = findViewById(R.id.button_backspace);

        forgotPasswordText = findViewById(R.id.tv_forgot_password);
        TextView passwordHintText =  findViewById(R.id.tv_hint);
        passwordHintText.setText(getString(R.string.password_hint));

        backspaceButton.setColorFilter(getColor(R.color.dark), PorterDuff.Mode.SRC_IN);

        forgotPasswordText.setVisibility(View.INVISIBLE);
        updatePrompt();

        // Each button gets a listener carrying its own digit, so button i sends i because the
        // array index matches the button id.
        for (int i = 0; i < digitButtons.length; i++) {
            final int digit = i;
            digitButtons[i].setOnClickListener(new PasswordDigitListener(this, digit));
        }

        backspaceButton.setOnClickListener(new PasswordDeleteListener(this));
    }

    /**
     * At stage 0 the text depends on the mode: enter-PIN when one is stored, set-initial
     * otherwise. Stage 1 always asks for a repeat, and any other stage leaves the text unchanged.
     */
    public final void updatePrompt() {

        if (this.stage == 0) {
            boolean passwordSet = prefs.getBoolean("SP_initialPassword112", false);
            promptText.setText(this.getString(passwordSet ? R.string.password_input : R.string.password_initial_set));
        }

        if (this.stage == 1) {
            promptText.setText(getString(R.string.password_repeat));
        }

    }

    /**
     * Compares calendar year and day-of-year in the device's default time zone, not a 24-hour
     * span. So 23:59 and 00:01 the next morning are different days, while 00:01 and 23:59 on one
     * date are the same day.
     */
    public static boolean isSameDay(long timestamp1, long timestamp2) {
        Calendar first = Calendar.getInstance();
        Calendar second = Calendar.getInstance();
        first.setTimeInMillis(timestamp1);
        second.setTimeInMillis(timestamp2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns to the first stage with both lists empty. All four dots are enabled, which is the
     * unfilled look.
     */
    public final void reset() {
        firstInput.clear();
        confirmInput.clear();
        stage = 0;
        for (int i = 0; i < 4; i++) {
            dotViews[i].setEnabled(true);
        }
        updatePrompt();
    }

    public final void checkInput() {

        // Dot i stays enabled, meaning an unfilled slot, while i is at or past the digit count.
        // With 2 digits, dots 0 and 1 are disabled (filled) and dots 2 and 3 stay enabled.
        var input = this.stage == 0 ? this.firstInput : this.confirmInput;

        int size = input.size();
        // update password circle viewer
        for (int i = 0; i < 4; i++) {
            dotViews[i].setEnabled(i >= size);
        }

        if (this.stage == 0 && this.firstInput.size() == 4 && this.prefs.getBoolean("SP_initialPassword112", false)) {
            // At 15 or more misses, the block holds only while the last wrong entry was today. On
            // a later day the counter is cleared and this entry is checked as normal.
            if (this.failedAttempts >= 15) {
                long lastAttemptTime = prefs.preferences.getLong("SP_lastAttemptTime123", 0);
                if (isSameDay(lastAttemptTime, System.currentTimeMillis())) {
                    Toaster.showLong(getString(R.string.password_lockout));
                    this.firstInput.clear();
                    for (int i = 0; i < 4; i++) {
                        dotViews[i].setEnabled(true);
                    }
                    return;
                }
                this.failedAttempts = 0;
                SharedPreferences.Editor resetEditor = prefs.preferences.edit();
                resetEditor.putInt("SP_failedAttempts123", 0);
                resetEditor.apply();
            }

            // Digits are joined in entry order and compared with the stored string; for example 1,
            // 9, 0, 4 becomes 1904.
            String password = String.join("", this.firstInput);
            String originalPassword = this.prefs.getString("SP_password112", "");

            if (password.equals(originalPassword)) {
                this.failedAttempts = 0; // 重置失败尝试次数
                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putInt("SP_failedAttempts123", 0);
                editor.apply();
                finish();
                Intent intent = new Intent(this, SecureFolderActivity.class);
                startActivity(intent);
            } else {
                // A wrong entry raises the count and records now as the last attempt time, which
                // ties the count to today for the lockout check.
                failedAttempts++;
                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putInt("SP_failedAttempts123", failedAttempts);
                editor.apply();
                // Save the time of the last attempt
                SharedPreferences.Editor timeEditor = prefs.preferences.edit();
                timeEditor.putLong("SP_lastAttemptTime123", System.currentTimeMillis());
                timeEditor.apply();

                // The fifteenth miss shows the lockout message instead of a reset. The count toast
                // below shows in both cases; for example, the third miss reports 3 out of at most
                // 15.
                if (failedAttempts >= 15) {
                    Toaster.showLong(getString(R.string.password_lockout));
                    for (int i = 0; i < 4; i++) {
                        dotViews[i].setEnabled(true);
                    }
                } else {
                    reset();
                }
                Toaster.showShort(getString(R.string.password_wrong) + failedAttempts + "次，最大重试次数15次");
            }
        } else if (this.stage == 0 && this.firstInput.size() == 4 && !this.prefs.getBoolean("SP_initialPassword112", false)) {
            // In set mode with the first entry complete, the stage moves to 1 and the dots clear
            // after 200 ms, so the fourth dot is seen filled briefly before the repeat prompt.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stage = 1;
                    for (int i = 0; i < 4; i++) {
                        dotViews[i].setEnabled(true);
                    }
                    updatePrompt();
                }
            }, 200);
        } else if (this.stage == 1 && this.confirmInput.size() == 4 && !this.prefs.getBoolean("SP_initialPassword112", false)) {
            // In set mode with the repeat entry complete, both entries are joined and compared. A
            // match stores the flag and the PIN, which switches later visits to verify mode.
            var firstPassword = String.join("", this.firstInput);
            var confirmPassword = String.join("", this.confirmInput);

            if (firstPassword.equals(confirmPassword)) {
                // 密码匹配，存储密码并通过验证
                prefs.putBoolean("SP_initialPassword112", true);
                prefs.putString("SP_password112", firstPassword);
                finish();
                Intent intent = new Intent(this, SecureFolderActivity.class);
                startActivity(intent);
            } else {
                // 密码不匹配，提示用户并重置输入
                reset();
                Toaster.showShort(getString(R.string.password_not_equal));
            }
        }
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so any registered back callbacks run
            // just as they do for the back key.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
