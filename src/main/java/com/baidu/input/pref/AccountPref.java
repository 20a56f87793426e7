package com.baidu.input.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.baidu.util.account.LoginShareListener;

// The "login" entry of the main settings screen: its summary shows the signed-in user.
public class AccountPref extends Preference implements LoginShareListener {
    private String account;

    public AccountPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLoginShare(String account) {
        this.account = account;
        updatePreferenceAccount();
    }

    public void updatePreferenceAccount() {
        setSummary(account);
    }
}
