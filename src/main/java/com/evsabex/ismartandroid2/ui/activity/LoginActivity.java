package com.evsabex.ismartandroid2.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evsabex.ismartandroid2.R;

/**
 * Login asked for by CameraFullScreenFragment when no login is stored. No sign-in server can be
 * had here: this local check, both fields filled, is its plain stand-in. The login is stored as
 * login_name and login_password in the "CONFIG" preferences.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.login_name)).getText().toString().trim();
				String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
				if (name.isEmpty() || password.isEmpty()) {
					Toast.makeText(LoginActivity.this, R.string.login_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				getSharedPreferences("CONFIG", MODE_PRIVATE).edit().putString("login_name", name)
						.putString("login_password", password).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
