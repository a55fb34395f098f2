/*
 * Robolectric tests of the device tab, driven through its screens the way a user would. openMain
 * registers a cloud account through its own SDK client, puts the given devices in it, and inits
 * and logs in the Account singleton with the login screen in front. It then waits until every
 * device is connected and builds MainActivity. Each test clicks through the screens, taking each
 * started intent with nextStarted, starting it with start, and polling asynchronous results with
 * waitUntil. mMain holds the main screen's controller, so backToList works only after openMain.
 */
package com.belsalin.hbydt.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.device.AlarmListActivity;
import com.belsalin.hbydt.activity.device.BrowsePicturesActivity;
import com.belsalin.hbydt.activity.device.ChannelDetailActivity;
import com.belsalin.hbydt.activity.device.DeviceDetailActivity;
import com.belsalin.hbydt.activity.device.DeviceDomainFragment;
import com.belsalin.hbydt.activity.device.DeviceLanFragment;
import com.belsalin.hbydt.activity.device.DeviceSnFragment;
import com.belsalin.hbydt.activity.device.ModifyChannelNameActivity;
import com.belsalin.hbydt.activity.device.ModifyDeviceNameActivity;
import com.belsalin.hbydt.activity.device.ModifyDeviceStateActivity;
import com.belsalin.hbydt.activity.device.SearchLocalDevicesActivity;
import com.belsalin.hbydt.activity.device.SortDeviceActivity;
import com.belsalin.hbydt.activity.friends.ScanQrActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.netsdk.HBNetCtrl;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.belsalin.ydtsdk.YdtNetSDK;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device tab's jobs, driven through the screens of a logged-in cloud account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppTestBase {
    /**
     * The phone of the account that openMain creates; two tests log in as it again from a second
     * client to check the cloud's view.
     */
    static final String PHONE = "13800000001";

    /**
     * Set by openMain; backToList pauses and resumes it to make the list rebuild.
     */
    ActivityController<MainActivity> mMain;

    /** A new cloud account with this phone number, logged in to a cloud client of its own. */
    static YdtNetSDK register(String phone) throws Exception {
        // Each call makes a separate SDK client. The check code is read from checkcode-<phone>.txt
        // in the directory named by the ydt.store.dir property, and the result of the registration
        // is not checked here.
        YdtNetSDK sdk = new YdtNetSDK();
        sdk.init(RuntimeEnvironment.getApplication(), "", "", "");
        sdk.getMessageCheckCode(phone, "zh");
        sdk.registerCheckAndLogin(phone, new String(Files.readAllBytes(
                new File(System.getProperty("ydt.store.dir"), "checkcode-" + phone + ".txt").toPath())), "");
        return sdk;
    }

    /** Registers a cloud account, logs the app in and opens the main screen on the device tab. */
    MainActivity openMain(String[]... owned) throws Exception {
        // Each owned entry is {serial, password} and is added with the user admin before the app
        // logs in, so the first device list already contains it.
        YdtNetSDK sdk = register(PHONE);
        sdk.setPassword("secret1");
        for (String[] d : owned) {
            sdk.addDeviceBySN(d[0], "", "admin", d[1], 0);
        }
        final Account account = Account.getInstance();
        // Starts at 1 so the wait ends only when a callback writes 0; a non-zero error keeps the
        // wait polling.
        final int[] result = {1};
        FinishCallback done = new FinishCallback() {
            @Override
            public void onFinish(int error, Object userData) {
                result[0] = error;
            }
        };
        account.init(RuntimeEnvironment.getApplication(), done, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] == 0;
            }
        });
        // the app is in the foreground, on its login screen, while the account logs in
        Robolectric.buildActivity(LoginYdtActivity.class).setup();
        // Reset before login; otherwise init's 0 would end the next wait at once.
        result[0] = 1;
        // Logs in with the password set above and account type 2.
        account.loginAccount(PHONE, "secret1", 2, null, done, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] == 0;
            }
        });
        // Requires every device to report connection state 1; with no devices the loop is empty
        // and the wait ends at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Device d : account.getMyDevices()) {
                    if (d.getConnectionState() != 1) {
                        return false;
                    }
                }
                return true;
            }
        });
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return mMain.get();
    }

    /**
     * HB1 is added with password 123456 and HB2 with admin, matching what the tests type when
     * adding the same devices by hand.
     */
    static final String[] HB1 = {"HB0000000001", "123456"};
    static final String[] HB2 = {"HB0000000002", "admin"};

    /** Goes back to the main screen, which rebuilds the device list. */
    ListView backToList() {
        mMain.pause().resume();
        return (ListView) mMain.get().findViewById(R.id.device_list_view);
    }

    /**
     * List position 0 is the search row, since clicking it opens SearchLocalDevicesActivity, so
     * device index 0 sits at position 1.
     */
    static String deviceAt(ListView list, int index) {
        return ((Device) list.getItemAtPosition(index + 1)).getDeviceSn();
    }

    /** The view of the add screen's tab of that fragment class. */
    static View tab(Activity screen, Class<?> fragment) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(fragment.getName());
    }

    static void waitFinished(final Activity screen) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    static void click(ListView list, int position) {
        // Builds the row through the adapter and reports an item click at that position with id 0,
        // as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void addBySerialNumberShowsItInTheList() throws Exception {
        MainActivity main = openMain();
        // The add button opens a popup, and its add_device entry starts AddDeviceActivity.
        main.findViewById(R.id.title_add).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_device).performClick();
        AddDeviceActivity add = start(nextStarted(main));
        View sn = tab(add, DeviceSnFragment.class);
        type(sn, R.id.edit_sn, "HB0000000001");
        type(sn, R.id.edit_sn_name, "admin");
        type(sn, R.id.edit_sn_password, "123456");
        sn.findViewById(R.id.text_add_device).performClick();
        final TextView log = (TextView) sn.findViewById(R.id.edit_sn_log);
        // The add result is written to the log view asynchronously; any text ends the wait and the
        // next line checks that it is the success text.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.getText().length() > 0;
            }
        });
        assertEquals(add.getString(R.string.err_success), log.getText().toString());
        ListView list = backToList();
        assertEquals(1, Account.getInstance().getMyDevices().size());
        assertEquals("HB0000000001", deviceAt(list, 0));
    }

    @Test
    public void addByDomainRefusesAWrongPasswordThenAdds() throws Exception {
        MainActivity main = openMain();
        // With no devices, the empty-state action opens the add screen.
        main.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        AddDeviceActivity add = start(nextStarted(main));
        add.findViewById(R.id.tab_device_domain).performClick();
        View form = tab(add, DeviceDomainFragment.class);
        type(form, R.id.edit_domain, "127.0.0.1");
        // a port too long for a number is refused as out of range
        type(form, R.id.edit_domain_port, "99999999999");
        form.findViewById(R.id.text_add_device).performClick();
        // The port check fails before any connection is tried, so the refusal comes back as a
        // toast.
        assertEquals(add.getString(R.string.device_deice_port_range), ShadowToast.getTextOfLatestToast());
        type(form, R.id.edit_domain_port, "8102");
        type(form, R.id.edit_domain_name, "admin");
        type(form, R.id.edit_domain_password, "wrong");
        final TextView log = (TextView) form.findViewById(R.id.edit_domain_log);
        form.findViewById(R.id.text_add_device).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.getText().length() > 0;
            }
        });
        // The wrong password fills the log, but no device is added.
        assertTrue(Account.getInstance().getMyDevices().isEmpty());
        String refused = log.getText().toString();
        type(form, R.id.edit_domain_password, "admin");
        form.findViewById(R.id.text_add_device).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.getText().length() > 0;
            }
        });
        assertEquals(add.getString(R.string.err_success), log.getText().toString());
        // The refusal text has to differ from the success text, so a stale success message could
        // not pass the first wait.
        assertTrue(refused, !refused.equals(log.getText().toString()));
        assertEquals("HB0000000002", deviceAt(backToList(), 0));
    }

    @Test
    public void lanSearchFindsTheDevicesAndAddsOne() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        final AddDeviceActivity add = start(nextStarted(main));
        add.findViewById(R.id.tab_device_lan).performClick();
        View lan = tab(add, DeviceLanFragment.class);
        // The LAN tab's empty-state action starts the search.
        lan.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        final ListView found = (ListView) lan.findViewById(R.id.lan_device_list_view);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found.getCount() > 0;
            }
        });
        // The search finds two devices; position 1 is the HB0000000002 row that the next step
        // uses.
        assertEquals(2, found.getCount());
        // the search adds with the factory password; the device refuses it and the serial tab takes over
        click(found, 1);
        final View sn = tab(add, DeviceSnFragment.class);
        // The switch to the serial tab happens asynchronously, so the test waits until that tab is
        // on screen.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sn.isShown();
            }
        });
        // The serial tab opens already filled with the serial that was tapped.
        assertEquals("HB0000000002", ((EditText) sn.findViewById(R.id.edit_sn)).getText().toString());
        type(sn, R.id.edit_sn_name, "admin");
        type(sn, R.id.edit_sn_password, "admin");
        sn.findViewById(R.id.text_add_device).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Account.getInstance().getMyDevices().isEmpty();
            }
        });
        assertEquals("HB0000000002", deviceAt(backToList(), 0));
    }

    @Test
    public void renameDeviceAndChannel() throws Exception {
        MainActivity main = openMain(HB2);
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        click(list, 1);
        DeviceDetailActivity detail = start(nextStarted(main));
        // Takes the flow from detail to the name screen to save; waitFinished returns once the
        // name screen is finishing.
        detail.findViewById(R.id.layout_name).performClick();
        ModifyDeviceNameActivity name = start(nextStarted(detail));
        try {
            ((EditText) name.findViewById(R.id.device_name)).setText("Car port");
            name.findViewById(R.id.save).performClick();
            waitFinished(name);
            detail.findViewById(R.id.layout_channel).performClick();
            ChannelDetailActivity channels = start(nextStarted(detail));
            click((ListView) channels.findViewById(R.id.channel_list), 0);
            ModifyChannelNameActivity channel = start(nextStarted(channels));
            ((EditText) channel.findViewById(R.id.device_name)).setText("Gate");
            channel.findViewById(R.id.save).performClick();
            waitFinished(channel);
            Device device = Account.getInstance().findDeviceBySn("HB0000000002");
            assertEquals("Car port", device.getName());
            assertEquals("Gate", device.getChannel(0).getName());
            // the cloud keeps the new name: a fresh listing shows it
            YdtNetSDK sdk = new YdtNetSDK();
            sdk.loginByYdtAccount(PHONE, "secret1", "");
            assertEquals("Car port", sdk.getDevices("myself", "", "").deviceList.get(0).devName);
        } finally {
            // the device stand-in keeps names in memory for the whole run
            HBNetCtrl net = new HBNetCtrl();
            net.login("admin", "admin", "127.0.0.1", 8102, null);
            net.setDeviceName("Garage camera");
            net.setChannelName(0, "CH01");
            net.logout();
        }
    }

    @Test
    public void sortMovesTheFirstDeviceDown() throws Exception {
        MainActivity main = openMain(HB1, HB2);
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // The order is recorded before sorting so the swap can be checked against it.
        String first = deviceAt(list, 0);
        String second = deviceAt(list, 1);
        main.findViewById(R.id.title_sort).performClick();
        ActivityController<SortDeviceActivity> sort = Robolectric.buildActivity(SortDeviceActivity.class,
                nextStarted(main)).setup();
        RecyclerView rv = (RecyclerView) sort.get().findViewById(R.id.drag_sort_listview);
        // a drag of the first row onto the second, as the touch helper reports it
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(0))).onMove(rv,
                rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        // The sort screen is torn down before going back, which lets the new order reach the main
        // list, where the two devices now appear swapped.
        sort.pause().stop().destroy();
        list = backToList();
        assertEquals(second, deviceAt(list, 0));
        assertEquals(first, deviceAt(list, 1));
    }

    @Test
    public void hideThenDeleteDevice() throws Exception {
        MainActivity main = openMain(HB2);
        click((ListView) main.findViewById(R.id.device_list_view), 1);
        DeviceDetailActivity detail = start(nextStarted(main));
        detail.findViewById(R.id.layout_device_state).performClick();
        ModifyDeviceStateActivity state = start(nextStarted(detail));
        // The switch asks for confirmation, and mButton2 confirms it; the device then moves from
        // the device list to the disabled list.
        state.findViewById(R.id.state_switch).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).mButton2.performClick();
        Account account = Account.getInstance();
        assertTrue(account.getMyDevices().isEmpty());
        assertEquals(1, account.getMyDisabledDevices().size());

        // Deleting from the same detail screen, once confirmed, finishes it and empties the
        // disabled list, leaving the empty view showing.
        detail.findViewById(R.id.delete_device).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).mButton2.performClick();
        waitFinished(detail);
        assertTrue(account.getMyDisabledDevices().isEmpty());
        backToList();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_device).getVisibility());
        // the cloud has let the device go: it can be added again
        assertEquals("", new YdtNetSDK().getSpecifiedDeviceWithoutLogin("HB0000000002").deviceList.get(0).deviceOwnerId);
    }

    @Test
    public void alarmListShowsTheCloudsAlarmAndSavesItsPicture() throws Exception {
        // a motion alarm of the device an hour ago, with one picture, as the cloud received it
        File store = new File(System.getProperty("ydt.store.dir"));
        // Writes a 64x36 JPEG and an alarms.json with alarm a1 from an hour ago (now minus 3600000
        // ms), type 10006, on channel 0, pointing at that picture.
        store.mkdirs();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", new File(store, "alarm1.jpg"));
        long time = System.currentTimeMillis() - 3600000L;
        Files.write(new File(store, "alarms.json").toPath(), ("{\"a1\": {\"sn\": \"HB0000000001\", \"type\": \"10006\", "
                + "\"time\": " + time + ", \"channel\": \"0\", \"pictures\": [\"alarm1.jpg\"]}}").getBytes("UTF-8"));
        MainActivity main = openMain(HB1);
        click((ListView) main.findViewById(R.id.device_list_view), 1);
        DeviceDetailActivity detail = start(nextStarted(main));
        detail.findViewById(R.id.layout_alarm_message).performClick();
        AlarmListActivity alarms = start(nextStarted(detail));
        final ListView list = (ListView) alarms.findViewById(R.id.alarm_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A count above 1 means at least one alarm has arrived besides the extra row
                // counted with it.
                return list.getAdapter().getCount() > 1;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        // Alarm type 10006 is shown with the motion-detect string.
        assertEquals(alarms.getString(R.string.device_alarm_motion_detect),
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        click(list, 0);
        BrowsePicturesActivity pictures = start(nextStarted(alarms));
        // "1/1" shows the first of the alarm's one picture.
        assertEquals("1/1", ((TextView) pictures.findViewById(R.id.img_num_text)).getText().toString());
        // turning an alarm without a recording to landscape keeps the picture at its size
        pictures.findViewById(R.id.button_img_type).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pictures.getRequestedOrientation());
        assertEquals(1f, pictures.findViewById(R.id.show_img_layout).getScaleX(), 0f);
        pictures.findViewById(R.id.button_img_save).performClick();
        final File album = Account.getInstance().getPictureDir();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one file, not empty, whose name starts with <serial>_<alarmId>, which
                // here gives HB0000000001_a1.
                File[] saved = album.listFiles();
                return saved != null && saved.length == 1 && saved[0].getName().startsWith("HB0000000001_a1")
                        && saved[0].length() > 0;
            }
        });
    }

    @Test
    public void scannedQrCodeFillsTheSerialNumber() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        AddDeviceActivity add = start(nextStarted(main));
        add.findViewById(R.id.scan).performClick();
        ScanQrActivity scan = start(nextStarted(add));
        // a picture of the device's QR code, picked from the album
        BitMatrix qr = new QRCodeWriter().encode("qrClass=device;sn=HB0000000001", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File png = tmp.newFile("qr.png");
        ImageIO.write(image, "png", png);
        Intent picked = new Intent();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(png.getPath());
        picked.putStringArrayListExtra("img_path", paths);
        // The title menu's download entry starts the album picker; receiveResult returns the PNG
        // path under "img_path", as the picker would.
        scan.findViewById(R.id.title_right).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.download).performClick();
        Shadows.shadowOf(scan).receiveResult(nextStarted(scan), Activity.RESULT_OK, picked);
        // the device refuses the factory password, so the serial number tab takes over
        AddDeviceActivity again = start(nextStarted(scan));
        View sn = tab(again, DeviceSnFragment.class);
        assertEquals("HB0000000001", ((EditText) sn.findViewById(R.id.edit_sn)).getText().toString());
    }

    @Test
    public void pullDownShowsADeviceAddedElsewhere() throws Exception {
        MainActivity main = openMain(HB1);
        final ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // The adapter also counts two rows that are not devices, so subtracting 2 leaves the one
        // device.
        assertEquals(1, list.getAdapter().getCount() - 2);
        // the same account adds a device from another phone
        YdtNetSDK other = new YdtNetSDK();
        other.loginByYdtAccount(PHONE, "secret1", "");
        other.addDeviceBySN("HB0000000002", "", "admin", "admin", 0);
        ((TwinklingRefreshLayout) main.findViewById(R.id.refresh_device_list)).startRefresh();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - 2 == 2;
            }
        });
        // Removes every non-digit from the count label, leaving just the number of devices.
        assertEquals("2", ((TextView) main.findViewById(R.id.count)).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void deviceOfAnotherAccountMovesOnlyWithItsAdminPassword() throws Exception {
        // another account owns the device
        YdtNetSDK owner = register("13900000002");
        // The second account owns HB0000000001 with admin password 123456 before this account
        // tries to add it.
        owner.addDeviceBySN("HB0000000001", "", "admin", "123456", 0);
        MainActivity main = openMain();
        main.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        AddDeviceActivity add = start(nextStarted(main));
        final View sn = tab(add, DeviceSnFragment.class);
        type(sn, R.id.edit_sn, "HB0000000001");
        type(sn, R.id.edit_sn_name, "admin");
        // With the wrong admin password, the app shows a ConfirmDialog naming the owner by a
        // masked phone: 13900000002 becomes 139****0002, keeping the first three and last four
        // digits.
        type(sn, R.id.edit_sn_password, "888888");
        sn.findViewById(R.id.text_add_device).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ConfirmDialog;
            }
        });
        String prompt = ((ConfirmDialog) ShadowDialog.getLatestDialog()).mText1.getText().toString();
        assertTrue(prompt, prompt.contains("139****0002"));
        // The dialog is dismissed so that the retry below can wait on the device list instead.
        ShadowDialog.getLatestDialog().dismiss();
        type(sn, R.id.edit_sn_password, "123456");
        sn.findViewById(R.id.text_add_device).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Account.getInstance().getMyDevices().isEmpty();
            }
        });
        // With the right password the device leaves the owner's list and joins this account's
        // list.
        assertEquals(0, owner.getDevices("myself", "", "").deviceList.size());
    }

    @Test
    public void searchFindsADeviceByNameAndOpensIt() throws Exception {
        MainActivity main = openMain(HB1, HB2);
        ListView list = (ListView) main.findViewById(R.id.device_list_view);
        // Position 0 is the search row, and clicking it opens the search screen.
        list.getAdapter().getView(0, null, list).performClick();
        SearchLocalDevicesActivity search = start(nextStarted(main));
        ((EditText) search.findViewById(R.id.search_devices)).setText("garage");
        ListView found = (ListView) search.findViewById(R.id.search_devices_list);
        assertEquals(1, found.getAdapter().getCount());
        DeviceView row = (DeviceView) found.getAdapter().getView(0, null, found);
        assertEquals("HB0000000002", row.mDeviceSn.getText().toString());
        // online, with its channel count
        assertEquals("1" + search.getString(R.string.video_channel), row.mDeviceState.getText().toString());
        click(found, 0);
        assertEquals("HB0000000002", nextStarted(search).getStringExtra(DeviceDetailActivity.REQUEST_DEVICE_SN));
    }

    @Test
    public void turningTheAddScreenShowsOneTab() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.no_device).findViewById(R.id.no_content_action).performClick();
        // The controller is kept so that the screen can be recreated as a rotation would recreate
        // it.
        ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class,
                nextStarted(main)).setup();
        add.get().findViewById(R.id.tab_device_domain).performClick();
        // the user turns the phone on the domain tab: the screen is made again from its saved state
        add.recreate();
        AddDeviceActivity again = add.get();
        // Runs the pending fragment work of the recreated screen before its fragments are counted.
        Shadows.shadowOf(again.getMainLooper()).idle();
        // one fragment of each tab, and only the tab shown now is on screen
        int tabs = 0;
        int shown = 0;
        for (Fragment f : again.getFragmentManager().getFragments()) {
            if (f instanceof DeviceSnFragment || f instanceof DeviceLanFragment || f instanceof DeviceDomainFragment) {
                tabs++;
                shown += f.getView().isShown() ? 1 : 0;
            }
        }
        // Three tab fragments, not six, means recreation reused the saved fragments instead of
        // adding new ones, and only the domain tab is visible.
        assertEquals(3, tabs);
        assertEquals(1, shown);
    }
}
