package ru.calnetro.seasonvar;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The options menu shared by the home and serial screens: Profile, Home, Search and Info.
 */
public class MenuActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile:
                startActivity(new Intent(MenuActivity.this, Login.class));
                break;
            case R.id.menu_home:
                startActivity(new Intent(MenuActivity.this, Home.class));
                break;
            case R.id.menu_search:
                startActivity(new Intent(MenuActivity.this, Search.class));
                break;
            case R.id.menu_info:
                Toast.makeText(getApplicationContext(), "Что бы добавить закладку зажмите кнопку выбора серии",
                        Toast.LENGTH_LONG).show();
                break;
        }
        // Every item is reported as handled, including unknown ids.
        return true;
    }
}
