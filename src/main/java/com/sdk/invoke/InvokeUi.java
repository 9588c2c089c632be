/*
 * Static launchers: one opens FragmentContainerActivity for a screen type, the other opens
 * PrivateProtocolActivity on the user agreement.
 */
package com.sdk.invoke;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.oblalio.ui2.activity.PrivateProtocolActivity;
import com.oblalio.ui3.activity.FragmentContainerActivity;

/**
 * 打开 SDK 的各个界面
 */
public class InvokeUi {
    private static final String USER_AGREEMENT_URL = "https://cdn-fe.sdk-portal.example/sdkh5/privacy/userPrivacy";

    public static void invokeFragmentCommonContainer(Activity activity, int type) {
        invokeFragmentCommonContainer(activity, type, -1); //requestCode 为负时不返回结果
    }

    public static void invokeFragmentCommonContainer(Activity activity, int type, int requestCode) {
        Intent intent = new Intent(activity, FragmentContainerActivity.class);
        intent.putExtra(FragmentContainerActivity.EXTRA_TYPE, type);
        // With a negative requestCode, startActivityForResult acts like startActivity, and no
        // result is delivered.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开对应类型的协议页，1 为用户协议
     */
    public static void invokeRelevantPolicyActivity(Context context, int type) {
        // Any type other than 1 opens nothing.
        if (type == 1) {
            Intent intent = new Intent(context, PrivateProtocolActivity.class);
            intent.putExtra("url", USER_AGREEMENT_URL);
            context.startActivity(intent);
        }
    }
}
