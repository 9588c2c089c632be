/*
 * Built only by AccountManager's privacy parser, from the server's checked flag and list. When the
 * reply carries no data object, no config is built and UnionSDK keeps null.
 */
package com.oblalio.core.common.bean;

import java.util.List;

/**
 * 隐私协议配置：协议框是否默认勾选，以及协议链接
 */
public class UserPrivacyConfig {
    private final boolean checked;
    private final List<Privacy> privacyList;

    public UserPrivacyConfig(boolean checked, List<Privacy> privacyList) {
        this.checked = checked;
        this.privacyList = privacyList;
    }

    public boolean isChecked() {
        return checked;
    }

    public List<Privacy> getPrivacyList() {
        return privacyList;
    }
}
