package com.milevia.lib.scannner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import result.ContactSaver;

/**
 * Shows a scanned contact and passes its fields to the saver. Open it only through start(),
 * because initData reads the static fields that start() sets.
 */
public class AddContactActivity extends BaseActivity
{
    /**
     * These are static so start() can hand values over without an Intent. onDestroy clears them
     * again once the screen finishes.
     */
    private static AddressBookParsedResult contactInfo;

    private static ContactSaver contactSaver;

    private Button addButton;

    private String[] addresses;

    private String[] addressTypes;

    private LinearLayout addressLayout;

    private String[] emails;

    private String[] emailTypes;

    private LinearLayout emailsLayout;

    private String[] tels;

    private String[] telTypes;

    private LinearLayout telsLayout;

    private String company;

    private TextView companyView;

    private String job;

    private TextView jobView;

    private String[] names;

    private TextView nameView;

    private String note;

    private TextView noteView;

    private String[] urls;

    private LinearLayout urlsLayout;

    /**
     * Adds one linkified 14sp TextView per entry. Callers skip null and empty arrays.
     */
    private void addTextViews(final String[] texts, final LinearLayout layout)
    {
        for (final String text : texts)
        {
            final TextView textView = new TextView(this);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setText(text);
            // Links web, email, phone and map text.
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinkTextColor(getResources().getColor(R.color.light_blue));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setTextColor(getResources().getColor(R.color.contents_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            layout.addView(textView, layoutParams);
        }
    }

    /**
     * Null or empty input gives "". Otherwise every element is followed by a space, so
     * {"Ann","Lee"} becomes "Ann Lee ".
     */
    private String joinWithSpaces(final String[] texts)
    {
        if ((texts == null) || (texts.length == 0))
            return "";
        final StringBuffer stringBuffer = new StringBuffer();
        for (final String text : texts)
        {
            stringBuffer.append(text);
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }

    /**
     * The statics are set before startActivity so they are present when the new screen's initData
     * runs. The calling activity is finished.
     */
    public static void start(final Activity activity, final AddressBookParsedResult info, final ContactSaver saver)
    {
        contactInfo = info;
        contactSaver = saver;
        activity.startActivity(new Intent(activity, AddContactActivity.class));
        activity.finish();
    }

    public int getLayoutId()
    {
        return R.layout.activity_contact;
    }

    public void bindListeners()
    {
        addButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Sends the arrays and strings captured in initData, plus values read from
                // contactInfo at click time.
                contactSaver.addContact(names, contactInfo.getNicknames(), contactInfo.getPronunciation(),
                        tels, telTypes, emails, emailTypes,
                        note, contactInfo.getInstantMessenger(), addresses, addressTypes,
                        company, job, urls, contactInfo.getBirthday(),
                        contactInfo.getGeo());
            }
        });
    }

    /**
     * Runs last in BaseActivity.onCreate, after initViews, so every view field is already bound.
     */
    public void initData(Bundle savedInstanceState)
    {
        addresses = contactInfo.getAddresses();
        addressTypes = contactInfo.getAddressTypes();
        tels = contactInfo.getPhoneNumbers();
        telTypes = contactInfo.getPhoneTypes();
        emails = contactInfo.getEmails();
        emailTypes = contactInfo.getEmailTypes();
        names = contactInfo.getNames();
        urls = contactInfo.getURLs();
        note = contactInfo.getNote();
        company = contactInfo.getOrg();
        job = contactInfo.getTitle();
        nameView.setText(joinWithSpaces(names));
        if ((addresses != null) && (addresses.length > 0))
            addTextViews(addresses, addressLayout);
        if ((tels != null) && (tels.length > 0))
            addTextViews(tels, telsLayout);
        if ((emails != null) && (emails.length > 0))
            addTextViews(emails, emailsLayout);
        if ((urls != null) && (urls.length > 0))
            addTextViews(urls, urlsLayout);
        noteView.setText(note);
        companyView.setText(company);
        jobView.setText(job);
    }

    public void initViews()
    {
        setToolbarTitle("添加联系人");
        nameView = findViewById(R.id.tv_name);
        companyView = findViewById(R.id.tv_company);
        addressLayout = findViewById(R.id.ll_address);
        jobView = findViewById(R.id.tv_job);
        telsLayout = findViewById(R.id.ll_tels);
        emailsLayout = findViewById(R.id.ll_emails);
        urlsLayout = findViewById(R.id.ll_urls);
        noteView = findViewById(R.id.tv_note);
        addButton = findViewById(R.id.btn_addcontact);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the references once this screen is finished, not when it is only recreated
        // (a rotation reads them again). A later start() sets them again.
        if (isFinishing())
        {
            contactInfo = null;
            contactSaver = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
