/*
 * UI helpers shared by the screens: one app-wide progress dialog, toasts, input checks and
 * password masking. The dialog lives in a static field, so show and hide pair up across screens.
 * show must run on the main thread, while hide may be called from AccountManager's worker thread.
 */
package com.oblalio.core.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

public class UiUtil {
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        // Dismissing the previous dialog first keeps at most one showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, null, "请稍候…");
    }

    /**
     * 可在任意线程调用，关闭操作在主线程执行
     */
    public static void hideProgressDialog(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * context must be an Activity, or the cast throws.
     */
    public static void showShortToastOnUiThread(final Context context, final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShortToast(context, msg);
            }
        });
    }

    public static boolean validateInput(Activity activity, String account, String password) {
        // The account is checked first, so only one toast shows; a null or empty account is
        // refused.
        if (TextUtils.isEmpty(account)) {
            showShortToast(activity, "账号不能为空～");
            return false;
        }
        // Lengths 6 to 20 inclusive pass: 5 and 21 characters are refused, 6 and 20 are accepted.
        if (password.length() < 6 || password.length() > 20) {
            showShortToast(activity, "密码长度须为6-20位～");
            return false;
        }
        return true;
    }

    public static void setPasswordVisibility(boolean visible, EditText editText) {
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Puts the cursor at the end after the masking swap, for example at 8 in an 8-character
        // password.
        editText.setSelection(editText.getText().length());
    }
}
