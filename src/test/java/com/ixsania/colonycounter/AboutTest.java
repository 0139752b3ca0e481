/*
 * Checks the about list, reached through the main screen's menu, under Robolectric: its entries,
 * the bundled HTML pages each one opens in ActivityWebView, and the intents for feedback and the
 * social entries. Each click returns the next started activity's intent or null. handledBy
 * registers a resolver entry in the shadow package manager, which decides whether the list finds
 * an app for an intent.
 */
package com.ixsania.colonycounter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.Scanner;

import static com.ixsania.colonycounter.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private ActivityAboutList about;
    private ListView list;

    @Before
    public void setUp() {
        runTasksInline();
        ActivityMainPlatesetList main =
                Robolectric.buildActivity(ActivityMainPlatesetList.class).setup().get();
        // Goes through the real menu path instead of building ActivityAboutList directly, so the
        // intent the main screen builds is the one used.
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        about = Robolectric.buildActivity(ActivityAboutList.class, intent).setup().get();
        idle();
        list = (ListView) about.findViewById(R.id.about_listview);
    }

    private Intent click(int position) {
        // Passes the position as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Null when the click started nothing, which the feedback test relies on.
        return shadowOf(about).getNextStartedActivity();
    }

    /** Lets an app handle exactly this intent, as an installed mail app or browser would. */
    private static void handledBy(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler.app";
        info.activityInfo.name = "handler.app.Main";
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        // Registered for this one intent, so only matching intents find the handler.
        pm.addResolveInfoForIntent(intent, info);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void aboutListsEntriesWithIconsAndOpensBundledPages() throws Exception {
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.about_list_item_image);
            assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
        TextView label = (TextView) list.getChildAt(0).findViewById(R.id.about_list_item_label);
        assertEquals("Usage tips", label.getText().toString());
        assertTrue(((TextView) list.getChildAt(7)).getText().toString().contains("Copyright"));

        // Each row gives the clicked position, the raw resource file and the expected title.
        String[][] pages = {
                {"0", "usage_tips.html", "Usage tips"},
                {"4", "opencvlicense.html", "OpenCV license"},
                {"5", "metadataextractor_license.html", "Metadata Extractor License"}};
        for (String[] page : pages) {
            Intent intent = click(Integer.parseInt(page[0]));
            ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
            assertEquals(page[2], web.getTitle().toString());
            WebView webView = (WebView) web.findViewById(R.id.web_view);
            assertEquals("file:///android_res/raw/" + page[1], shadowOf(webView).getLastLoadedUrl());
            String name = page[1].replace(".html", "");
            // getIdentifier returns 0 for a missing resource, and openRawResource then throws,
            // failing the test.
            int raw = web.getResources().getIdentifier(name, "raw", web.getPackageName());
            try (InputStream in = web.getResources().openRawResource(raw)) {
                // The \A delimiter makes the Scanner return the whole stream as one token.
                assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("<html>"));
            }
            // Up must finish the web view, which leaves the about list on top.
            shadowOf(web).clickMenuItem(android.R.id.home);
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void feedbackComposesMailOnlyWhenAMailAppExists() {
        // With no app registered for mailto, the feedback click starts nothing.
        assertNull(click(1));

        // Once a mail app resolves mailto, the entry sends ACTION_SENDTO with address and subject
        // extras.
        handledBy(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        Intent mail = click(1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@app.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Send feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void socialEntriesOpenTheAppWhenInstalledElseTheWebPage() {
        handledBy(view("https://www.facebook.com/ExampleCompany"));
        handledBy(view("http://twitter.com/examplecompany"));
        handledBy(view("https://icons8.com/"));
        // With only web URLs resolvable, the two social entries and the icon credit open their web
        // pages.
        assertEquals("https://www.facebook.com/ExampleCompany", click(2).getDataString());
        assertEquals("http://twitter.com/examplecompany", click(3).getDataString());
        assertEquals("https://icons8.com/", click(6).getDataString());

        // Installing the apps' packages makes the list switch to their own URI schemes, which are
        // registered as handled just below.
        for (String app : new String[]{"com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(context().getPackageManager()).installPackage(info);
        }
        handledBy(view("fb://profile/100000000000000"));
        handledBy(view("twitter://user?screen_name=examplecompany"));
        assertEquals("fb://profile/100000000000000", click(2).getDataString());
        assertEquals("twitter://user?screen_name=examplecompany", click(3).getDataString());
    }
}
