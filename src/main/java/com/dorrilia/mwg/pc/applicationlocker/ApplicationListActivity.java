package com.dorrilia.mwg.pc.applicationlocker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrilia.mwg.R;

import java.util.List;

/**
 * Lists the apps loaded by AppLockerManager with a lock checkbox each, and a button that opens
 * the set-password dialog (dialog 1 of PasswordDialogActivity).
 */
public class ApplicationListActivity extends PasswordDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_list_activity);

        ListView appList = findViewById(R.id.app_list);
        appList.setAdapter(new AppListAdapter(this, AppLockerManager.getInstance().getApps()));

        Button setPasswordButton = findViewById(R.id.set_password_button);
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });
    }

    private class AppListAdapter extends ArrayAdapter<AppInfo> {

        AppListAdapter(Context context, List<AppInfo> apps) {
            super(context, R.layout.application_list_row, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.application_list_row, parent, false);
            }
            final AppInfo app = getItem(position);

            ((TextView) row.findViewById(R.id.app_title)).setText(app.title);

            CheckBox lockedBox = row.findViewById(R.id.app_locked);
            // Cleared first, so setting a recycled row's state does not toggle its previous app.
            lockedBox.setOnCheckedChangeListener(null);
            lockedBox.setChecked(app.locked);
            lockedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (AppLockManager.init(getApplicationContext()).lockAndCheckApp(app.packageName, isChecked, app.timeSlots, true)) {
                        app.locked = isChecked;
                        app.allowed = !isChecked;
                        app.isModified = true;
                    }
                }
            });
            return row;
        }
    }
}
