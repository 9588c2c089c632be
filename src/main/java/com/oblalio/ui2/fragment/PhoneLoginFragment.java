/*
 * Runs a phone number and SMS code login screen. The get-code button validates the number,
 * disables itself and starts a 60-second countdown before asking the account manager for a code; a
 * failed request cancels the countdown and re-enables the button. Login checks consent, the
 * number, that a code was requested, and that the code field is not empty. It then logs in with
 * the number and code and forwards success or failure to the callback owned by the hosting
 * FragmentContainerActivity. Other buttons open forgot-password and phone-registration screens
 * through InvokeUi, and setAccount lets callers prefill the number.
 */
package com.oblalio.ui2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sdk.invoke.InvokeUi;
import com.oblalio.core.UnionSDK;
import com.oblalio.core.common.bean.Privacy;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.account.AccountManager;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.core.utils.ValidatorUtil;
import com.oblalio.ui.base.BaseFragment;
import com.oblalio.ui2.activity.PrivateProtocolActivity;
import com.oblalio.ui3.activity.FragmentContainerActivity;

import java.util.List;

/**
 * 手机号登录
 */
public class PhoneLoginFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private EditText accountEtx;
    private EditText verifyCodeEtx;
    private View view;
    private Context mContext;
    private CheckBox agreementChk; //用户协议
    private Button loginBtn;
    private LinearLayout llForgetPassword;
    private LinearLayout llPhoneRegister;
    private Button getVerificationCodeBtn;

    private AccountManager mAccountManager;

    /**
     * Holds the last number read by login or passed to setAccount.
     */
    private String account;

    /**
     * Set once a code request passes validation and never cleared here, so after any request, even
     * a failed one, login only needs a non-empty code field.
     */
    private boolean isVerifyCodeBtnClick = false;
    private UnionCallBack<LoginResponse> mUnionCallBack;
    private LinearLayout privateListLayout;

    /**
     * Counts down 60000 ms in 1000 ms steps. The label shows whole seconds by integer division,
     * e.g. 59500 ms left shows 59. onFinish makes the button clickable again and offers a resend.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            getVerificationCodeBtn.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {
            getVerificationCodeBtn.setClickable(true);
            getVerificationCodeBtn.setText("重新发送");
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView, which needs it to resolve the layout by name.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(UIManager.getLayout(mContext, "zw_res2_fragment_phone_login"), container, false);
        return view;
    }

    @Override
    protected void initVariable() {
        accountEtx = view.findViewById(UIManager.getID(mContext, "zw_res2_etx_phone"));
        verifyCodeEtx = view.findViewById(UIManager.getID(mContext, "zw_res2_etx_verify_code"));
        loginBtn = view.findViewById(UIManager.getID(mContext, "zw_res2_btn_login"));
        agreementChk = view.findViewById(UIManager.getID(mContext, "zw_res2_chk_agreement"));
        llForgetPassword = view.findViewById(UIManager.getID(mContext, "zw_res2_ll_forget_pwd"));
        llPhoneRegister = view.findViewById(UIManager.getID(mContext, "zw_res2_ll_phone_register"));
        getVerificationCodeBtn = view.findViewById(UIManager.getID(mContext, "zw_res2_btn_get_verify_code"));
        mAccountManager = new AccountManager();
        // This cast needs a FragmentContainerActivity host; any other host throws
        // ClassCastException here.
        mUnionCallBack = ((FragmentContainerActivity) getActivity()).getUnionCallBack();
        privateListLayout = view.findViewById(UIManager.getID(mContext, "zw_res2_chk_listview"));

        // With a config, each privacy entry becomes a clickable text opening its own url;
        // otherwise consent is pre-checked and one default link is added.
        if (UnionSDK.getInstance().userPrivacyConfig!=null) {
            agreementChk.setChecked(UnionSDK.getInstance().userPrivacyConfig.isChecked());
            List<Privacy> privacyList = UnionSDK.getInstance().userPrivacyConfig.getPrivacyList();
            for (int i=0; i<privacyList.size(); i++) {
                // A final local per iteration keeps each listener bound to its own entry.
                final Privacy privacy = privacyList.get(i);

                TextView textView = new TextView(mContext);
                textView.setTextSize(10);
                textView.setText(privacy.getText());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PrivateProtocolActivity.class);
                        intent.putExtra("url",privacy.getUrl());
                        mContext.startActivity(intent);
                    }
                });
                privateListLayout.addView(textView);
            }
        } else {
            agreementChk.setChecked(true);
            TextView textView = new TextView(mContext);
            textView.setTextSize(10);
            textView.setText("你已同意用户隐私等相关协议");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PrivateProtocolActivity.class);
                    intent.putExtra("url","https://cdn-fe.sdk-portal.example/sdkh5/privacy/userPrivacy");
                    mContext.startActivity(intent);
                }
            });
            privateListLayout.addView(textView);
        }

    }

    /**
     * No data is loaded at setup; the phone field starts empty unless the user types a number or
     * setAccount fills it.
     */
    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        loginBtn.setOnClickListener(this);
        llForgetPassword.setOnClickListener(this);
        llPhoneRegister.setOnClickListener(this);
        getVerificationCodeBtn.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == loginBtn.getId()) { //登录
            // Login only starts with consent given; otherwise the box is animated and a toast
            // explains why.
            if (agreementChk.isChecked()) {
                login();
            } else {
                FragmentContainerActivity.addAgreementChkAnimator(agreementChk);
                UiUtil.showShortToast(mContext, "必须同意用户协议哦～");
            }
        } else if (id == llForgetPassword.getId()) {//忘记密码
            InvokeUi.invokeFragmentCommonContainer(getActivity(), 16);
        } else if (id == llPhoneRegister.getId()) { //手机号注册
            InvokeUi.invokeFragmentCommonContainer(getActivity(), 11, 11);
        } else if (id == getVerificationCodeBtn.getId()) { //获取验证码
            requestVerifyCode();
        }
    }


    /**
     * 请求验证码
     */
    private void requestVerifyCode() {
        String phone = accountEtx.getText().toString();
        // The number is validated before anything changes, so an invalid number leaves the button
        // and timer untouched.
        if (ValidatorUtil.validatePhoneNum(phone)) {
            // The button is disabled and the countdown started before the request, so taps during
            // the countdown do not send another request.
            getVerificationCodeBtn.setClickable(false);
            countDownTimer.start();
            isVerifyCodeBtnClick = true;
            mAccountManager.requestVerifyCode(phone, "user_login", new UnionCallBack() {
                @Override
                public void onSuccess(Object o) {

                }

                @Override
                public void onFailure(String s) {
                    // The callback may arrive off the main thread, so both the toast and the timer
                    // reset are posted to the UI thread.
                    UiUtil.showShortToastOnUiThread(getActivity(), s);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling stops onTick from overwriting the resend label set just
                            // below.
                            countDownTimer.cancel();
                            getVerificationCodeBtn.setClickable(true);
                            getVerificationCodeBtn.setText("重新发送");
                        }
                    });

                }
            });
        } else {
            UiUtil.showShortToast(mContext, "手机号码不正确～");
        }
    }

    /**
     * 登录操作
     */
    private void login() {
        // Stored in the field shared with setAccount.
        account = accountEtx.getText().toString();
        String verifyCode  = verifyCodeEtx.getText().toString();
        // Checks run in order: the number, whether a code was requested, then whether the code is
        // non-empty. The first failure shows its toast and returns before any request is made.
        if (ValidatorUtil.validatePhoneNum(account)) {
            if (isVerifyCodeBtnClick) {
                if (TextUtils.isEmpty(verifyCode)) {
                    UiUtil.showShortToast(mContext, "请输入验证码～");
                    return;
                }

            } else {
                UiUtil.showShortToast(mContext, "请先获取验证码～");
                return;
            }
        } else {
            UiUtil.showShortToast(mContext, "手机号码不正确～");
            return;
        }
        // Only the number and the code are set; this login sends no password.
        final UserInfo userInfo = new UserInfo();
        userInfo.setTelNum(account);
        userInfo.setVerifyCode(verifyCode);
        UiUtil.showProgressDialog(getActivity());
        // Both outcomes are forwarded unchanged to the host's callback.
        mAccountManager.login(getActivity(), userInfo, 1, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(final LoginResponse loginResponse) {
                mUnionCallBack.onSuccess(loginResponse);
            }

            @Override
            public void onFailure(String s) {
                mUnionCallBack.onFailure(s);
            }
        });
    }

    /**
     * 设置账号
     *
     * @param account
     */
    public void setAccount(String account) {
        this.account = account;
        // accountEtx is null until initVariable runs, so an early call only stores the number, and
        // nothing here copies it into the field later.
        if (accountEtx != null) {
            accountEtx.setText(account);
            // Puts the cursor after the last digit, e.g. index 11 for an 11-digit number.
            accountEtx.setSelection(account.length());
        }
    }
}
