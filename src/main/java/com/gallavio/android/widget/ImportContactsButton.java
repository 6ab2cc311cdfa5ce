/*
 * Shows a button labelled from the app's localization lookup for "import_button_title". Each click
 * starts a contacts import for the hosting activity. The listener passes that same activity to
 * importContacts cast to Screen, so the activity given to the constructor must also implement
 * Screen or the click throws ClassCastException.
 */
package com.gallavio.android.widget;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactsImporter;
import com.gallavio.androidsync.R;
import com.gallavio.client.ui.Screen;

public class ImportContactsButton extends Button {


    private Activity activity;

    public ImportContactsButton(Activity context) {
        super(context);
        this.activity = context;

        String labelTest = AppInitializer.i(activity).getLocalization().getLanguage("import_button_title");
        setText(labelTest);
        setOnClickListener(new ImportButtonClickListener(activity));
        setTextColor(getResources().getColor(R.color.common_button_text_color));

    }



    private class ImportButtonClickListener implements View.OnClickListener {
        Activity act;

        public ImportButtonClickListener(Activity a) {
            this.act = a;

        }

        public void onClick(View v) {

            // A fresh importer is built on every click; none is kept between clicks.
            ContactsImporter importer = new ContactsImporter(act);
            importer.importContacts((Screen)act);


        }

    }
}
