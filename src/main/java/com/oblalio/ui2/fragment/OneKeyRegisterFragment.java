/*
 * Runs a one-key registration screen. Once the views are looked up, it asks the account manager
 * for a generated account and password and fills them into the two text fields. Pressing register
 * checks consent and the password, registers the pair, requests a screenshot save of the account,
 * and then logs in with the same credentials. Privacy links are built at runtime from the SDK's
 * privacy config, or a single default link is used when no config exists. The login result goes to
 * the callback owned by the hosting FragmentContainerActivity, and the init methods read the view
 * kept from onCreateView, so they depend on running after it.
 */
package com.oblalio.ui2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.StringUtil;
import com.oblalio.core.utils.UiUtil;
import com.oblalio.ui.base.BaseFragment;
import com.oblalio.ui2.activity.PrivateProtocolActivity;
import com.oblalio.ui3.activity.FragmentContainerActivity;

import java.util.List;

/**
 * 一键注册
 */
public class OneKeyRegisterFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    EditText accountEtx;
    EditText passwordEtx;
    private CheckBox agreementChk; //用户协议
    private CheckBox passwordChk;
    private TextView agreementTv; //用户协议
    private Button registerBtn;
    /**
     * Created in initVariable and used both to fetch the generated credentials and for the
     * register-then-login calls.
     */
    private AccountManager mAccountManager;
    private LinearLayout privateListLayout;
    /**
     * Captured in onAttach and later cast to Activity and FragmentContainerActivity, so the host
     * must be a FragmentContainerActivity.
     */
    Context mContext;
    private View view;
    /**
     * The host activity's login callback, passed straight to login after registration so the
     * result goes to the host, not to this fragment.
     */
    private UnionCallBack<LoginResponse> unionCallBack;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView, which needs it to resolve the layout by name.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view IDs are looked up by string name through UIManager, so a misspelled
        // resource name is not caught at compile time.
        view = inflater.inflate(UIManager.getLayout(mContext, "zw_res2_fragment_one_key_register"), container, false);

        return view;
    }

    @Override
    protected void initVariable() {
        accountEtx = view.findViewById(UIManager.getID(mContext, "zw_res2_tx_one_key_register_account"));
        passwordEtx = view.findViewById(UIManager.getID(mContext, "zw_res2_etx_one_key_register_pwd"));
        agreementChk = view.findViewById(UIManager.getID(mContext, "zw_res2_chk_agreement"));
        agreementTv = view.findViewById(UIManager.getID(mContext, "zw_res2_tv_protocol"));
        registerBtn = view.findViewById(UIManager.getID(mContext, "zw_res2_btn_at_once_register"));
        passwordChk = view.findViewById(UIManager.getID(mContext, "zw_res2_chk_password"));
        privateListLayout = view.findViewById(UIManager.getID(mContext, "zw_res2_chk_listview"));
        mAccountManager = new AccountManager();
        // This cast needs the host activity to be a FragmentContainerActivity; any other host
        // throws ClassCastException here.
        unionCallBack = ((FragmentContainerActivity)getActivity()).getUnionCallBack();
        // With a privacy config, the consent box starts in the configured state and each privacy
        // entry becomes a small clickable text that opens PrivateProtocolActivity with that
        // entry's url.
        if (UnionSDK.getInstance().userPrivacyConfig!=null) {
            agreementChk.setChecked(UnionSDK.getInstance().userPrivacyConfig.isChecked());
            List<Privacy> privacyList = UnionSDK.getInstance().userPrivacyConfig.getPrivacyList();
            for (int i=0; i<privacyList.size(); i++) {
                // A final local per iteration, so each listener opens its own entry's url rather
                // than the last one's.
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
            // Without a config, consent is pre-checked and one default notice links to a fixed
            // privacy page.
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

    @Override
    protected void initView() {
        // Prefills the form as soon as setup runs, so the user normally only has to press
        // register.
        getRegisterInfo();
    }

    @Override
    protected void initListener() {
        registerBtn.setOnClickListener(this);
        agreementTv.setOnClickListener(this);
        // Only the password toggle gets a checked listener; the agreement box changes state
        // without any callback here.
        passwordChk.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Views are told apart by comparing ids, so the register button and the protocol text need
        // distinct ids in the layout.
        if (id == registerBtn.getId()) { //一键注册
            register();
        } else if (id == agreementTv.getId()) { //协议
            InvokeUi.invokeRelevantPolicyActivity(mContext, 1);
        }
    }

    /**
     * 获取一键注册信息
     */
    private void getRegisterInfo() {
        // The dialog is hidden in both onSuccess and onFailure before any UI work is posted.
        UiUtil.showProgressDialog(mContext);

        mAccountManager.getRegisterInfo(new UnionCallBack<UserInfo>() {
            @Override
            public void onSuccess(final UserInfo userInfo) {
                UiUtil.hideProgressDialog(mContext);
                  ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accountEtx.setText(userInfo.getUserAccount());
                        passwordEtx.setText(userInfo.getPassword());
                        // Puts the cursor after the last character, e.g. index 8 for an
                        // 8-character password.
                        passwordEtx.setSelection(userInfo.getPassword().length());
                    }
                });
            }

            @Override
            public void onFailure(final String msg) {
                UiUtil.hideProgressDialog(mContext);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showShortToast(mContext, msg);
                    }
                });
            }
        });
    }

    /**
     * 注册操作，成功则自动登录一次
     */
    private void register() {
        // Consent is checked first; without it nothing is validated or sent, and the box is
        // animated to draw attention.
        if (agreementChk.isChecked()) {
            final String account = accountEtx.getText().toString();
            final String password = passwordEtx.getText().toString();
            // Passwords containing Chinese characters are rejected with their own toast before the
            // general validation runs.
            if (StringUtil.isContainsZH(password)){
                UiUtil.showShortToast(mContext, "密码不能包含中文字符～");
                return;
            }

            // Registration goes ahead only if UiUtil.validateInput accepts both values.
            if (UiUtil.validateInput(getActivity(), account, password)) {

                // The same UserInfo is reused for the automatic login, so it holds exactly the
                // account and password that were registered.
                final UserInfo userInfo = new UserInfo();
                userInfo.setUserAccount(account);
                userInfo.setPassword(password);
                UiUtil.showProgressDialog(mContext);
                mAccountManager.register(userInfo, new UnionCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        UiUtil.hideProgressDialog(mContext);
                        // The screenshot save is requested before login starts, and its outcome
                        // does not affect the login.
                        saveAccountToCamera(account);

                        // Logs in with the just-registered credentials and hands the result to the
                        // host's callback.
                        mAccountManager.login(mContext, userInfo, 1, unionCallBack);
                    }

                    @Override
                    public void onFailure(String s) {
                        UiUtil.hideProgressDialog(mContext);
                        // Failure may be reported off the main thread, so the UI-thread toast
                        // variant is used.
                        UiUtil.showShortToastOnUiThread(mContext, s);
                    }
                });
            }
        } else {
            FragmentContainerActivity.addAgreementChkAnimator(agreementChk);
            UiUtil.showShortToast(mContext, "必须同意用户协议哦～");
        }
    }

    /**
     * 保存账号至相册
     * @param account
     */
    private void saveAccountToCamera(final String account) {
        // The worker thread only posts back to the main thread, where
        // FragmentContainerActivity.saveAccountToCamera runs; the toast shows only when it returns
        // true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (((FragmentContainerActivity)mContext).saveAccountToCamera(account))
                            UiUtil.showShortToast(mContext, "账号密码已截图保存至相册");
                    }
                });

            }
        }).start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The id and the new state are concatenated with no separator, e.g. id 1234 and true log
        // as "buttonView.getId() = 1234true".
        LogUtil.d("buttonView.getId() = " + buttonView.getId() + isChecked);
        if (buttonView.getId() == passwordChk.getId()) {
            // The toggle's checked state is passed to UiUtil.setPasswordVisibility for the
            // password field.
            UiUtil.setPasswordVisibility(isChecked,passwordEtx);
        }
    }
}
