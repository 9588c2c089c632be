/*
 * Process-wide singleton that holds the account server's base URL and the privacy config. init
 * sets the URL at once but fetches the config on a worker thread, so userPrivacyConfig can still
 * be null just after init returns. AccountManager reads serverUrl on every request, so init must
 * run before any request is made.
 */
package com.oblalio.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.oblalio.core.common.bean.UserPrivacyConfig;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.account.AccountManager;

public class UnionSDK {
    private static final UnionSDK instance = new UnionSDK();

    public UserPrivacyConfig userPrivacyConfig; //服务器没有配置时为 null
    public String serverUrl; //账号服务器地址

    public static UnionSDK getInstance() {
        return instance;
    }

    /**
     * 游戏启动时调用一次：从 meta-data union_server_url 读取服务器地址，再在后台加载隐私协议配置
     */
    public void init(Context context) throws PackageManager.NameNotFoundException {
        serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("union_server_url");
        // The config arrives later on AccountManager's worker thread. A failed load leaves the
        // field as it was, which is null after a first init.
        new AccountManager().getPrivacyConfig(new UnionCallBack<UserPrivacyConfig>() {
            @Override
            public void onSuccess(UserPrivacyConfig config) {
                userPrivacyConfig = config;
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }
}
