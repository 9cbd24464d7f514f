/*
 * Drives the device list screen from end to end. Lamps are first placed or added through the Lamp
 * and StartApp helpers, and then the activity is launched. Rows are clicked and dialogs are
 * answered, and results are read back from DeviceDatabase, from each Lamp's recorded power and
 * received frames, and from Robolectric shadows. Bluetooth work finishes asynchronously, so
 * `until` polls a condition and `type` idles the main looper after each confirmation. Each test
 * first calls StartApp.phone() through @Before.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.StartApp.added;
import static com.Welrerio.LEDBluetoothV2.StartApp.dialog;
import static com.Welrerio.LEDBluetoothV2.StartApp.pick;
import static com.Welrerio.LEDBluetoothV2.StartApp.row;
import static com.Welrerio.LEDBluetoothV2.StartApp.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDatabase;
import com.Welrerio.LEDBluetoothV2.lamp.Lamp;
import com.aurora.LEDBlue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** The device list's jobs, from the start command's state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * The application singleton, used for string lookups and as the context for every
     * DeviceDatabase call.
     */
    private final App app = App.getInstance();

    @Before
    public void phone() {
        StartApp.phone();
    }

    private static Lamp lamp(int n, int type) {
        // The MAC ends in "0" + n, so n must be a single digit to keep the last octet two
        // characters long; for example, n = 5 gives ...:05.
        return new Lamp("LEDBLE-" + n, "C4:BE:84:00:00:0" + n, type);
    }

    /** Types the text into the input dialog with the title and confirms it. */
    private static void type(String title, String text) {
        AlertDialog input = dialog(title);
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, so that toasts, database writes and list refreshes
        // are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void addingAFreshlyPoweredLampWithANameThatStaysAfterARestart() {
        Lamp fresh = lamp(1, 0x44).place();
        // This lamp has its clock set, and tapping it brings up the re-power dialog, whereas
        // LEDBLE-1 with no clock set gets the add dialog.
        lamp(2, 0x44).place().setClock(Calendar.getInstance());
        new Lamp("FluxBlue-3", "C4:BE:84:00:00:03", 0x01).place();
        Activity list = StartApp.launch();

        row(list, "LEDBLE-2").performClick();
        dialog(text(R.string.LIST_repower_ON_1minutes_Title));

        row(list, "LEDBLE-1").performClick();
        // The add dialog opens with the lamp's advertised name already filled in.
        assertEquals("LEDBLE-1", ((EditText) shadowOf(dialog(text(R.string.LIST_Add_new_Device_Title))).getView()).getText().toString());
        // An empty name is refused with a toast, and the same dialog can then be answered again.
        type(text(R.string.LIST_Add_new_Device_Title), "");
        assertEquals(text(R.string.LIST_Type_Device_rename_mustInput), ShadowToast.getTextOfLatestToast());
        type(text(R.string.LIST_Add_new_Device_Title), "Desk");
        // The stored entry keeps the type the lamp reported, 0x44.
        assertEquals(0x44, DeviceDatabase.findByMac(fresh.mac, app).getDeviceType());
        row(list, "FluxBlue-3").performClick(); // a relay lamp: its clock is read from its clock characteristic
        type(text(R.string.LIST_Add_new_Device_Title), "Porch");

        // Finding the rows in a freshly launched list shows that both names were saved, not only
        // shown.
        Activity restarted = StartApp.launch();
        row(restarted, "Desk");
        row(restarted, "Porch");
        // ConnectionManager also holds the saved type after the restart.
        assertEquals(0x44, com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager.getInstance().findDeviceInfo(fresh.mac).getDeviceType());
    }

    @Test
    public void renameALamp() {
        Lamp desk = added(lamp(1, 0x44), "Desk");
        Activity list = StartApp.launch();
        // A long press opens the row's option menu, and pick chooses an entry by its label.
        row(list, "Desk").performLongClick();
        pick(text(R.string.txt_Rename));
        type(text(R.string.LIST_Device_rename), "Shelf");
        row(list, "Shelf");
        assertEquals("Shelf", DeviceDatabase.findByMac(desk.mac, app).getLocalName());
    }

    /**
     * Runs with an 800dp screen-height qualifier, so the list has to lay out the group header and
     * all five lamp rows.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void groupTwoLampsSwitchThemTogetherRefuseAFifthAndDeleteTheGroup() {
        Lamp[] lamps = new Lamp[5];
        // Names run from "Lamp 1" to "Lamp 5", and their MACs end in 01 to 05.
        for (int i = 0; i < 5; i++) lamps[i] = added(lamp(i + 1, 0x44), "Lamp " + (i + 1));
        Activity list = StartApp.launch();
        row(list, text(R.string.LIST_Add_Group)).performClick();
        type(text(R.string.LIST_Add_Group), "Kitchen");
        for (int i = 0; i < 5; i++) {
            row(list, "Lamp " + (i + 1)).performLongClick();
            pick(text(R.string.LIST_Add_To_Group));
            pick("Kitchen");
            // Once two lamps have joined, the group's power-off button switches off those two
            // only, and the third lamp, not yet a member, stays on.
            if (i == 1) {
                row(list, "Kitchen").findViewById(R.id.uc_cell_group_header_btnPowerOff).performClick();
                until(() -> !lamps[0].power && !lamps[1].power);
                assertTrue(lamps[2].power);
            }
        }
        // The fifth add fails, and the lines below show that the first four lamps share one group
        // id while the fifth has none, so four is the limit seen here.
        AlertDialog full = dialog(text(R.string.LIST_Operation_failed));
        assertTrue(shadowOf(full).getMessage().toString().contains("Kitchen"));
        assertEquals(DeviceDatabase.findByMac(lamps[0].mac, app).getGroupUniId(), DeviceDatabase.findByMac(lamps[3].mac, app).getGroupUniId());
        assertNull(DeviceDatabase.findByMac(lamps[4].mac, app).getGroupUniId());

        row(list, "Kitchen").performLongClick();
        pick(text(R.string.LIST_Delete_Group));
        // `find` returns null once the group header has left the list.
        until(() -> StartApp.find(list.getWindow().getDecorView(), "Kitchen") == null);
        assertNull(DeviceDatabase.findByMac(lamps[0].mac, app).getGroupUniId());
    }

    @Test
    public void aLampOfAnotherFirmwareIsRefusedByAGroup() {
        Lamp member = added(lamp(1, 0x15), "Lamp 1");
        Lamp other = lamp(2, 0x15);
        // Gives the second lamp firmware version 5, which differs from the first lamp's.
        other.version = 5;
        added(other, "Lamp 2");
        com.Welrerio.LEDBluetoothV2.Data.DeviceGroup kitchen = DeviceDatabase.createGroup("Kitchen", app);
        // The group and its first member are set up directly in the database rather than through
        // the screen.
        DeviceDatabase.moveDeviceToGroup(DeviceDatabase.getDevicesByNames(new java.util.ArrayList<>(java.util.Arrays.asList(member.name)), app).get(0),
                kitchen.getDeviceIds(), kitchen.getName(), app);
        Activity list = StartApp.launch();
        row(list, "Lamp 2").performLongClick();
        pick(text(R.string.LIST_Add_To_Group));
        pick("Kitchen");
        dialog(text(R.string.LIST_Cannot_add_to_group));
        // After the refusal, the lamp stays outside every group.
        assertNull(DeviceDatabase.findByMac(other.mac, app).getGroupUniId());
    }

    @Test
    public void switchOneLampThenAllOffAndAllOn() {
        Lamp one = added(lamp(1, 0x44), "Desk");
        Lamp two = added(new Lamp("FluxBlue-2", "C4:BE:84:00:00:02", 0x01), "Shelf");
        Activity list = StartApp.launch();
        // Connects the row's lamp, and the power button appears only once the connection is up.
        row(list, "Desk").findViewById(R.id.tv_connect).performClick();
        until(() -> row(list, "Desk").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).isShown());
        row(list, "Desk").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).performClick();
        until(() -> !one.power);
        // The lamp was on, so the button turns it off, and the frame that arrives is EF 01 77. The
        // other lamp is untouched.
        assertTrue(one.received(0xEF, 0x01, 0x77));
        assertTrue(two.power);

        // "All OFF" and "All ON" reach every listed lamp, including the 0x01 type. For the 0x44
        // lamp, "All ON" arrives as CC 23 33.
        row(list, "All OFF").performClick();
        until(() -> !two.power);
        row(list, "All ON").performClick();
        until(() -> one.power && two.power);
        assertTrue(one.received(0xCC, 0x23, 0x33));
    }

    @Test
    public void theHelpScreenShowsItsPage() throws Exception {
        Activity list = StartApp.launch();
        list.findViewById(R.id.activity_devicelist_btnHelp).performClick();
        // `follow` returns the activity that the help button started.
        Activity help = StartApp.follow(list);
        assertTrue(help instanceof HelpActivity);
        WebView page = help.findViewById(R.id.activity_help_webView1);
        String file = text(R.string.HelpValue_HelpFile);
        // The page comes from the app's assets under the file name kept in a string resource, and
        // the asset must exist and not be empty.
        assertEquals("file:///android_asset/" + file, shadowOf(page).getLastLoadedUrl());
        assertTrue(app.getAssets().open(file).available() > 0);
    }

    /** A phone app that takes the action on links of the scheme. */
    private void installs(String name, String action, String scheme) {
        // The browser and mail apps register under the org.example package.
        ComponentName main = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Registers the activity first, because the intent filter is attached to an existing
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void supportPagesOpenTheWebsiteInABrowserAndTheAddressInAMailApp() {
        installs("browser", Intent.ACTION_VIEW, "http");  // a browser, not the old stock one
        installs("mail", Intent.ACTION_SENDTO, "mailto");
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, so both links must find the apps registered above.
        shadowOf(app).checkActivities(true);
        for (Class<? extends Activity> page : Arrays.asList(HelpActivityForInnolightHtml.class, HelpActivityForRyanSchultzeHtml.class)) {
            // Both support pages are opened with HtmlCode 103 and share the same WebView id.
            Activity help = Robolectric.buildActivity(page, new Intent(app, page).putExtra("HtmlCode", 103)).setup().get();
            WebView view = help.findViewById(R.id.help_ryan_html_webView1);
            WebViewClient links = shadowOf(view).getWebViewClient();
            // Calls the page's link handler directly with each of the two links.
            links.shouldOverrideUrlLoading(view, "http://www.brand.example/");  // the page's two links
            assertEquals(Uri.parse("http://www.brand.example/"), shadowOf(help).getNextStartedActivity().getData());
            links.shouldOverrideUrlLoading(view, "mailto://support@brand.example");
            Intent mail = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertArrayEquals(new String[]{"support@brand.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
    }
}
