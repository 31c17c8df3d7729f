/*
 * Signs in from a background Task using the name and password read from the form on each click. On
 * success it stores the returned cookies and the user name in the Session and closes the screen.
 * On failure it shows a toast and stays open.
 */
package ru.calnetro.seasonvar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in at the site and stores the login's cookies and user name in the Session.
 */
public class Login extends AppCompatActivity {

    class Task extends AsyncTask<String, Void, Map<String, String>> {
        /**
         * Set in doInBackground and read in onPostExecute, because onPostExecute receives only the
         * cookie map.
         */
        String userName;

        @Override
        protected Map<String, String> doInBackground(String... strings) {
            userName = strings[0];
            try {
                return new SeasonVar(getApplicationContext()).login(strings[0], strings[1]);
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure returns an empty map, the same result as a refused login, so
                // both take the failure branch.
                return new HashMap<>();
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> cookies) {
            // No cookies means the site refused the login or could not be reached; nothing is stored.
            if (cookies.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Не удалось войти", Toast.LENGTH_LONG).show();
            } else {
                Session session = new Session(getApplicationContext());
                session.setCookies(cookies);
                session.setUserName(userName);
                Toast.makeText(getApplicationContext(), "Вы вошли как " + userName, Toast.LENGTH_LONG).show();
                // Closes the login screen only after the Session holds the cookies.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name goes first and the password second, matching strings[0] and strings[1]
                // in doInBackground. Each click starts its own Task, even while an earlier one is
                // still running.
                new Task().execute(((EditText) findViewById(R.id.login_name)).getText().toString(),
                        ((EditText) findViewById(R.id.login_password)).getText().toString());
            }
        });
    }
}
