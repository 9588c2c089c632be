/*
 * Hosts one login or register screen per launch, chosen by the type extra, and relays that
 * screen's login result to the game. The game sets a static callback before opening the screen.
 * Screens get a wrapping callback from getUnionCallBack, whose methods move from AccountManager's
 * worker thread to the UI thread, close the progress dialog and then pass the result on. The class
 * also offers helpers the screens share: a checkbox shake and a screenshot saved to the gallery.
 */
package com.oblalio.ui3.activity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;

import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.ui2.fragment.OneKeyRegisterFragment;
import com.oblalio.ui2.fragment.PhoneLoginFragment;

/**
 * 界面容器：按 intent 中的 type 显示对应的界面
 */
public class FragmentContainerActivity extends Activity {
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_ONE_KEY_REGISTER = 1;
    public static final int TYPE_PHONE_LOGIN = 2;

    /**
     * Static, so every instance reports to whichever callback was set last, and setUnionCallBack
     * must be called before a result arrives.
     */
    private static UnionCallBack<LoginResponse> gameCallBack;

    /**
     * 游戏在打开界面前传入，登录结果经它回到游戏
     */
    public static void setUnionCallBack(UnionCallBack<LoginResponse> callBack) {
        gameCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment;
        // A missing or unknown type (defaulting to 0) adds no fragment, leaving an empty activity.
        switch (getIntent().getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_ONE_KEY_REGISTER:
                fragment = new OneKeyRegisterFragment();
                break;
            case TYPE_PHONE_LOGIN:
                fragment = new PhoneLoginFragment();
                break;
            default:
                return;
        }
        // android.R.id.content is the activity's root content view, so no layout file is needed to
        // host the fragment.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /**
     * 登录结果在主线程处理：关闭进度框，成功则关闭界面，失败则提示原因，再交给游戏
     */
    public UnionCallBack<LoginResponse> getUnionCallBack() {
        return new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(final LoginResponse loginResponse) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed and the finish is requested before the game
                        // hears of the success.
                        UiUtil.hideProgressDialog(FragmentContainerActivity.this);
                        finish();
                        gameCallBack.onSuccess(loginResponse);
                    }
                });
            }

            @Override
            public void onFailure(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.hideProgressDialog(FragmentContainerActivity.this);
                        // On failure the screen stays open for a retry and shows the server's
                        // reason or the network message.
                        UiUtil.showShortToast(FragmentContainerActivity.this, msg);
                        gameCallBack.onFailure(msg);
                    }
                });
            }
        };
    }

    /**
     * 抖动协议勾选框，提醒用户勾选
     */
    public static void addAgreementChkAnimator(CheckBox checkBox) {
        // Moves up to 10 px sideways; CycleInterpolator(3) makes it swing between -10 and +10 px
        // three times within 500 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
        animation.setInterpolator(new CycleInterpolator(3));
        animation.setDuration(500);
        checkBox.startAnimation(animation);
    }

    /**
     * 把当前界面截图存入相册，返回是否保存成功
     */
    public boolean saveAccountToCamera(String account) {
        View decorView = getWindow().getDecorView();
        // The bitmap covers the full window at 4 bytes per pixel, so 1080×1920 takes about 8 MB; a
        // window not yet laid out has width or height 0, and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        // insertImage returns the new image's URI, or null when the insert fails; the account
        // becomes the image title.
        return MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, account, "账号密码") != null;
    }
}
