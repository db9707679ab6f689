package com.welmerex.mobiark.mam;

/**
 * setting文件信息
 */
public class SettingInfo extends com.welmerex.mobiark.sso_v2.SettingInfo {
}
