/*
 * Runs a QR scanning screen that reads codes either from the live camera preview or from one
 * picture picked from the gallery, then acts on the decoded payload. The surface callbacks record
 * the preview holder and size and start the camera through initZxingParam, while onPause,
 * surfaceDestroyed and picture decoding close it through closeCamara. mQRCodeHandler and
 * mSurfaceHolder are the shared state that tells whether the camera is running and whether it can
 * be started. handleDecode parses the text into JSON and branches on its class field to look up a
 * user, join a group or add a device; each path either leaves for another screen or calls
 * restartCamara to resume scanning with a tip. Local accounts get a login prompt for user and
 * group codes.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.CircleParam;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.QRCode;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.zxing.camera.CameraManager;
import com.belsalin.hbydt.zxing.decoding.CaptureActivityHandler;
import com.belsalin.hbydt.zxing.image.RGBLuminanceSource;
import com.belsalin.hbydt.zxing.view.ViewfinderView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQrActivity extends BaseActivity implements SurfaceHolder.Callback
{
    /**
     * Bottom menu offering the two picture sources; it is recreated on every tap of the album item
     * and referenced by its own click listeners to dismiss it.
     */
    private PopupWindow mPopupWindow;
    /**
     * Decode handler; set only after openDriver succeeds in initZxingParam, and null again after
     * closeCamara.
     */
    private CaptureActivityHandler mQRCodeHandler;
    private ViewfinderView mFinderView;
    private SurfaceHolder mSurfaceHolder;
    private TextView mAlbum;
    /**
     * Surface size in pixels recorded by the first surfaceChanged; the scan frame size is derived
     * from it.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Progress dialog shared by the friend lookup and the device add flows; each dismisses and
     * clears it when its result arrives.
     */
    private PromptDialog mPromptDlg;
    /**
     * Request code for the picture chooser; onActivityResult only handles results carrying it.
     */
    int REQUEST_ACTIVITY_CODE_IMG = 1;

    /**
     * JSON key in a parsed QR payload whose value selects the action in handleDecode.
     */
    final String QR_TYPE = "qrClass";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        // Keeps the display on while scanning; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the picture chooser is handled; anything else is ignored
        // here and onResume restarts the camera as usual.
        if (REQUEST_ACTIVITY_CODE_IMG == requestCode && RESULT_OK == resultCode)
        {
            if (resultCode == RESULT_CANCELED) // selected no pictures
            {
                initZxingParam(mSurfaceHolder);
            }
            else
            {
                // The chooser returns the picked file paths under "img_path"; only the first is
                // decoded, since the chooser was asked for one picture.
                ArrayList<String> pathArray = data.getStringArrayListExtra("img_path");
                if (pathArray != null && !pathArray.isEmpty())
                {
                    // take the first selected picture to parse QR Code
                    closeCamara();
                    String imagePath = pathArray.get(0);
                    try
                    {
                        // Builds a luminance source from the image file, binarizes it and runs a
                        // QR reader; a decoded result goes through handleDecode just like a camera
                        // hit, with no bitmap.
                        RGBLuminanceSource source = new RGBLuminanceSource(imagePath);
                        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
                        QRCodeReader reader = new QRCodeReader();
                        Result result = reader.decode(bitmap1);
                        // If handleDecode calls restartCamara here, mQRCodeHandler is already null
                        // from closeCamara, so the restart message throws a NullPointerException
                        // that restartCamara catches; only its tip and toast take effect.
                        handleDecode(result, null);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing file is only logged, with no toast to the user.
                        e.printStackTrace();
                    }
                    catch (NotFoundException | ChecksumException | FormatException e)
                    {
                        Toast.makeText(this, R.string.parse_qrcode_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Reopens the camera after either the decode or a caught failure, so scanning
                    // resumes after the picture attempt.
                    initZxingParam(mSurfaceHolder);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The slide animation is applied after finishing; the title bar's back item also goes
        // through this method.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView()
    {
        TextView center = (TextView) findViewById(R.id.title_center);
        center.setText(R.string.friend_scan);
        View back = findViewById(R.id.menu_back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The title bar's right item opens a bottom menu for choosing a picture source.
        mAlbum = (TextView) findViewById(R.id.title_right);
        mAlbum.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shared by both menu options; each sets "type" before starting the chooser, 1 for
                // the first option and 0 for the second, always limited to one picture.
                final Intent intent = new Intent(ScanQrActivity.this, ChoiceImgActivity.class);
                intent.putExtra("maxSelectCount", 1);

                // create the popup window
                mPopupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                final View layoutView = View.inflate(ScanQrActivity.this, R.layout.qr_bottom_board, null);
                TextView changeQrStyle = (TextView) layoutView.findViewById(R.id.change_qr_style);
                changeQrStyle.setText(getResources().getText(R.string.me_pic));
                TextView downLoad = (TextView) layoutView.findViewById(R.id.download);
                downLoad.setText(getResources().getText(R.string.local_album));
                mPopupWindow.setContentView(layoutView);
                mPopupWindow.setAnimationStyle(R.style.bottom_menu_anim_style);
                mPopupWindow.setFocusable(true);
                // Together with the focusable flag, the background drawable lets taps outside the
                // popup dismiss it.
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

                mPopupWindow.setTouchable(true);
                mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

                // Dims the activity window 200 ms after the popup appears; the dismiss listener
                // restores full opacity.
                layoutView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBackgroundAlpha(0.8f);
                    }
                }, 200L);

                layoutView.findViewById(R.id.change_qr_style).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPopupWindow.dismiss();
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, REQUEST_ACTIVITY_CODE_IMG);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                layoutView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPopupWindow.dismiss();
                        intent.putExtra("type", 0);
                        startActivityForResult(intent, REQUEST_ACTIVITY_CODE_IMG);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                layoutView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPopupWindow.dismiss();
                    }
                });
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                {

                    @Override
                    public void onDismiss()
                    {
                        setBackgroundAlpha(1f);
                    }
                });
            }
        });

        mFinderView = (ViewfinderView) findViewById(R.id.qr_findview);
        // Camera setup waits for the surface callbacks, because the holder is only stored once
        // surfaceChanged reports its size.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.qr_surfaceview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void setBackgroundAlpha(float bgAlpha)
    {
        // Changes the alpha of the whole window, so 0.8 dims everything behind the popup and 1
        // restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Releases the camera when the screen leaves the foreground; onResume reopens it if the
        // surface still exists.
        closeCamara();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returns at once on the first resume, when no surface holder is stored yet;
        // surfaceChanged starts the camera in that case.
        initZxingParam(mSurfaceHolder);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    public ViewfinderView getViewfinderView()
    {
        return mFinderView;
    }

    public void drawViewfinder()
    {
        mFinderView.drawViewfinder();
    }

    /**
     * handle the judge of QR
     * 
     * @param obj
     * @param barcode
     */
    public void handleDecode(Result obj, Bitmap barcode)
    {
        // A null or empty result returns without restarting the preview or changing the tip.
        if (obj == null || obj.getText().isEmpty())
        {
            return;
        }

        JSONObject urlData = QRCode.parseQRCode(obj.getText());
        // Text that QRCode.parseQRCode returns null for restarts the preview as an unknown type.
        if (urlData != null)
        {

            // Clears any earlier error tip once a payload parses.
            mFinderView.setTipText("");
            try
            {
                // A missing "qrClass" key or field throws JSONException, which is logged below
                // and restarts the preview.
                String type = urlData.getString(QR_TYPE);
                switch (type)
                {
                    case "user":
                        // Each branch reads its own fields; a missing one throws JSONException and
                        // ends in the preview restart below.
                        String userId = urlData.getString("userId");
                        queryFriendRelationship(userId);
                        break;
                    case "device":
                        String deviceSn = urlData.getString("sn");
                        // The device branches show the shared progress dialog and hand the serial
                        // to the account manager; AddDeviceCallback dismisses the dialog and picks
                        // the follow-up, with a flag set only for the media-gateway device branch.
                        mPromptDlg = PromptDialog.show(this, R.string.device_adding, false);
                        mAccount.addDeviceBySn(deviceSn, "admin", "888888", new AddDeviceCallback(deviceSn, false),
                                null);
                        break;
                    case "userGroup":
                        String groupId = urlData.getString("groupId");
                        joinGroup(groupId);
                        break;
                    // This type is recognised but triggers no action beyond restarting the preview.
                    case "mediaGateway":
                        restartCamara(-1);
                        break;
                    case "mgDevice":
                        String mgDeviceSn = urlData.getString("sn");
                        String mgDeviceHardware = urlData.getString("hw");
                        mPromptDlg = PromptDialog.show(this, R.string.device_adding, false);
                        // Media-gateway devices pass the hardware field and an empty second
                        // argument, and the callback is marked as a box device so the unbind
                        // option is not offered.
                        mAccount.addMediaGatewayDevice(mgDeviceSn, "", mgDeviceHardware, new AddDeviceCallback(
                                mgDeviceSn, true), null);
                        break;
                    default:
                        restartCamara(-1);
                        break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                restartCamara(-1);
            }
        }
        else
        {
            restartCamara(-1);
        }
    }

    /**
     * init the parameters of Zxing
     * 
     * @param surfaceHolder
     */
    private void initZxingParam(final SurfaceHolder surfaceHolder)
    {
        // Null until the first surfaceChanged and again after surfaceDestroyed, so calls from
        // onResume or onActivityResult do nothing without a live surface.
        if (surfaceHolder == null)
        {
            return;
        }

        // Posted to the finder view so the work runs later on the UI thread, after the current
        // callback returns.
        mFinderView.post(new Runnable()
        {

            @Override
            public void run()
            {
                // The scan frame is a square whose side is the smaller of three fifths of the
                // width and two thirds of the height; for a 1080 by 1920 surface that is min(648,
                // 1280) = 648, a 648 by 648 frame.
                int nWidth = mViewWidth * 3 / 5;
                int nHeight = mViewHeight * 2 / 3;
                if (nWidth > nHeight)
                {
                    nWidth = nHeight;
                }
                else
                {
                    nHeight = nWidth;
                }

                CameraManager.init(ScanQrActivity.this, mViewWidth, mViewHeight, nWidth, nHeight);
                try
                {
                    // An IOException from opening the camera returns quietly, and any other
                    // runtime failure shows a toast; in both cases no decode handler is created
                    // and mQRCodeHandler stays null.
                    CameraManager.get().openDriver(surfaceHolder);
                }
                catch (IOException ioe)
                {
                    return;
                }
                catch (RuntimeException e)
                {
                    Toast.makeText(ScanQrActivity.this, getString(R.string.device_open_camera_abnormal),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The handler is created once per camera session; closeCamara nulls it so the next
                // successful open makes a fresh one.
                if (mQRCodeHandler == null)
                {
                    mQRCodeHandler = new CaptureActivityHandler(ScanQrActivity.this, null, null);
                }

                ScanQrActivity.this.mFinderView.setTipText("");
            }
        });
    }

    private void closeCamara()
    {
        // The driver is closed only when a handler exists, so a second call, or a call before the
        // camera started, does nothing.
        if (mQRCodeHandler != null)
        {
            mQRCodeHandler.quitSynchronously();
            mQRCodeHandler = null;
            if (CameraManager.get() != null)
            {
                CameraManager.get().closeDriver();
            }
        }
    }

    /**
     * Returns the decode handler, or null while the camera is closed.
     */
    public Handler getHandler()
    {
        return mQRCodeHandler;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Only the first change after creation or after surfaceDestroyed is used; later size
        // changes keep the stored width, height and holder.
        if (mSurfaceHolder == null)
        {
            mViewWidth = width;
            mViewHeight = height;
            mSurfaceHolder = holder;
            initZxingParam(mSurfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Closing and clearing the holder here makes the next surfaceChanged store the new surface
        // and start the camera again.
        closeCamara();
        mSurfaceHolder = null;
    }

    private void joinGroup(String groupId)
    {

        // Local accounts cannot join groups, so they get the login prompt instead.
        if (mAccount.getCurrentAccount().isLocalAccount())
        {
            promptLogin();
        }
        else
        {
            final PromptDialog promptDialog = PromptDialog.show(this, R.string.device_adding, false);
            mCommunication.joinCircleofFriends(groupId, new Communication.JoinCircleofFriendsCallBack()
            {

                @Override
                public void OnJoinCircleofFriends(final int error, final CircleParam circleParam, Object tag)
                {
                    // Result handling is posted to the UI thread through a view before dismissing
                    // the dialog or starting activities.
                    mAlbum.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (promptDialog != null)
                            {
                                promptDialog.dismiss();
                            }
                            // On success the chat screen opens for the joined circle and this
                            // screen finishes; any error code resumes scanning with that code's
                            // message.
                            if (error == 0)
                            {
                                Intent intent = new Intent(ScanQrActivity.this, ChatActivity.class);
                                intent.putExtra("circleId", circleParam.mCircleId);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                            else
                            {
                                restartCamara(error);
                            }
                        }
                    });
                }
            }, null);
        }
    }

    private void queryFriendRelationship(String userId)
    {
        // Same local-account guard as joinGroup.
        if (mAccount.getCurrentAccount().isLocalAccount())
        {
            promptLogin();
        }
        else
        {
            mPromptDlg = PromptDialog.show(this, R.string.scan_quering, false);
            mCommunication.queryFriendRelationship(userId, new Communication.QueryFriendRelationshipCallback()
            {
                @Override
                public void onFriendRelationship(final int error, final FriendParam friendParam, Object tag)
                {
                    mAlbum.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mPromptDlg != null)
                            {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }

                            if (error == 0)
                            {
                                // obtain the result
                                Intent intent = new Intent(ScanQrActivity.this, FriendDetailActivity.class);
                                // The friend details from the lookup are packed into the intent
                                // for the detail screen.
                                FriendIntent.setAccountInfo(intent, friendParam.friendId, friendParam.friendName,
                                        friendParam.avatarUrl, friendParam.friendFlag, friendParam.mNameInCircle,
                                        friendParam.friendNickname);
                                startActivity(intent);
                                ScanQrActivity.this.finish();
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                            else
                            {
                                restartCamara(error);
                            }
                        }
                    });
                }
            }, null);
        }
    }

    /**
     * restart the camara
     * 
     * @param error
     */
    public void restartCamara(int error)
    {
        try
        {
            // With the camera closed mQRCodeHandler is null, and sending a message with no target
            // throws NullPointerException, which is caught so the tip below is still shown.
            Message message = Message.obtain(mQRCodeHandler, R.id.restart_preview);
            message.sendToTarget();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        String tip = "";
        // Only zero or negative codes get a message from ManagerError; a positive code, such as
        // the 1 sent by the login prompt's decline button, leaves the tip empty.
        if (error <= 0)
        {
            tip = ManagerError.getErrorMessage(ScanQrActivity.this, error);
        }

        mFinderView.setTipText(tip);
        Toast.makeText(ScanQrActivity.this, tip, Toast.LENGTH_SHORT).show();
    }

    private void handleDeviceHasOwner(final String deviceSn, final String owner, boolean isBoxDevice)
    {
        // Unbinding help is offered only for non-local accounts adding a non-box device.
        boolean isSupportUnbound = false;
        if (!mAccount.getCurrentAccount().isLocalAccount())
        {
            // 本地账号不支持该功能
            if (!isBoxDevice)
            {
                // box设备不支持该功能
                isSupportUnbound = true;
            }
        }

        String ownerInfo = "";
        // The owner is masked for display: an eleven-digit string starting with 1 keeps its first
        // three and last four digits, so 13812345678 becomes 138****5678.
        if (owner.matches("^1\\d{10}$"))
        {
            ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
        }
        else if (owner.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
        {
            int index = owner.indexOf("@");
            String suffix = owner.substring(index);
            if (index > 3)
            {
                index = 3;
            }
            String prefix = owner.substring(0, index);
            ownerInfo = prefix + "****" + suffix;
        }

        StringBuilder dialogTip = new StringBuilder();
        // An owner matching neither pattern leaves ownerInfo empty, and the dialog then uses the
        // message that omits the owner.
        if (ownerInfo.isEmpty())
        {
            dialogTip.append(getResources().getString(R.string.device_bound_to_others));
        }
        else
        {
            dialogTip.append(getResources().getString(R.string.device_already_bind_to_account));
            dialogTip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
        }
        if (isSupportUnbound)
        {
            dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
        }

        // A single-button notice by default; that button resumes scanning with the same code that
        // led to this dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(dialogTip.toString());
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
        dialog.mButton1.setText(R.string.me_i_know);
        dialog.mButton2.setVisibility(View.GONE);
        dialog.mButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                restartCamara(-2013);
            }
        });

        // When unbinding is supported, the first button is relabelled and a second button sends
        // the user to the serial-number entry screen with the owner and the code.
        if (isSupportUnbound)
        {
            // 支持主动解绑
            dialog.mButton1.setText(R.string.device_giveup_bind);
            dialog.mButton2.setText(R.string.device_input_new_password);
            dialog.mButton2.setVisibility(View.VISIBLE);
            dialog.mButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    handleSwitchToSn(deviceSn, owner, -2013);
                }
            });
        }
        dialog.show();
    }

    private void handleSwitchToSn(String deviceSn, String owner, int error)
    {
        // Opens the add-device screen on its serial-number page, carrying the serial, owner and
        // error code; this activity is not finished and stays underneath.
        Intent intent = new Intent(ScanQrActivity.this, AddDeviceActivity.class);
        intent.putExtra("fragment", "sn");
        intent.putExtra("deviceSn", deviceSn);
        intent.putExtra("owner", owner);
        intent.putExtra("error", error);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void promptLogin()
    {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(R.string.login_for_this_function);
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
        // Declining resumes scanning via restartCamara(1), which leaves the tip empty.
        dialog.mButton1.setText(R.string.give_up);
        dialog.mButton2.setText(R.string.me_alarm_to_login);
        dialog.mButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                restartCamara(1);
            }
        });
        dialog.mButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.logout, false);
                // Once logout reports back, the login screen opens and this activity finishes,
                // whatever error code is returned.
                mAccount.logoutAccount(new FinishCallback()
                {
                    @Override
                    public void onFinish(int error, Object tag)
                    {
                        dlg.dismiss();
                        Intent intent = new Intent(ScanQrActivity.this, LoginYdtActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    }
                }, null);
            }
        });
        dialog.show();
    }

    /**
     * Holds the serial and device kind from handleDecode so the result can be routed to the owner
     * dialog or the serial-number page.
     */
    private class AddDeviceCallback implements Account.AddDeviceCallback
    {
        private String addedDeviceSn;
        private boolean isAddedBoxDevice;

        public AddDeviceCallback(String deviceSn, boolean isBoxDevice)
        {
            addedDeviceSn = deviceSn;
            isAddedBoxDevice = isBoxDevice;
        }

        @Override
        public void onAddDevice(int error, String owner, Object tag)
        {
            // The progress dialog from handleDecode is dismissed before any follow-up dialog or
            // screen.
            if (mPromptDlg != null)
            {
                mPromptDlg.dismiss();
                mPromptDlg = null;
            }

            // -2013 leads to the owner dialog and -1 to the serial-number page with no owner;
            // every other code resumes scanning with ManagerError's message for it.
            switch (error)
            {
                case -2013:
                    handleDeviceHasOwner(addedDeviceSn, owner, isAddedBoxDevice);
                    break;
                case -1:
                    handleSwitchToSn(addedDeviceSn, "", error);
                    break;
                default:
                    restartCamara(error);
                    break;
            }
        }
    }

}
