package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

/**
 * Stand-in for the Naver login page of the Naver login SDK (not served on Maven Central): a plain
 * page with an ID field (filled in with a default user) and "Log in" and "Cancel". Logging in
 * stores new tokens for that ID (a blank ID is refused and the page stays); either way the result
 * goes to {@link OAuthLogin#mOAuthLoginHandler} and the page closes. Back counts as cancel.
 */
public class OAuthLoginActivity extends Activity {
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText id = new EditText(this);
        id.setHint("ID");
        id.setText("naver_user");
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = id.getText().toString().trim();
                if (user.isEmpty()) {
                    id.setError("Enter an ID.");
                    return;
                }
                OAuthLogin.getInstance().saveTokens(OAuthLoginActivity.this, user);
                report(true);
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(false);
            }
        });
        layout.addView(id);
        layout.addView(login);
        layout.addView(cancel);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        report(false);
    }

    private void report(boolean success) {
        if (!reported) {
            reported = true;
            OAuthLoginHandler handler = OAuthLogin.mOAuthLoginHandler;
            finish();
            if (handler != null) {
                handler.run(success);
            }
        }
    }
}
