/*
 * Resolves runtime settings for the Jumpserver extension from process environment variables,
 * falling back to built-in defaults when a variable is unset or blank. The Jumpserver base address
 * is read again on every call and prefixed to a fixed API path, with placeholders such as {AID} or
 * {SID} filled by plain text replacement. Directory getters add a trailing separator so callers
 * can append file names directly. RDP and VNC display parameters use the name of the parameter
 * constant as the variable name.
 */
package org.apache.guacamole.auth.jumpserver;

import java.io.File;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.configuration.DisplayParameters;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.apache.guacamole.environment.LocalEnvironment;

/**
 * Adds no state of its own beyond the inherited LocalEnvironment; every getter reads the
 * environment at call time, so nothing is cached between calls.
 */
public class JumpserverEnvironment extends LocalEnvironment {

  /**
   * 密钥文件默认存储目录
   */
  private static final String DEFAULT_KEY_DIR = "/config/guacamole/";

  /**
   * 密钥文件默认名称
   */
  private static final String DEFAULT_KEY_FILE = "jumpserver.key";

  /**
   * Jumpserver服务基础地址
   */
  private static final String DEFAULT_JUMPSERVER_SERVER = "http://core:8080";

  /**
   * 环境变量：Jumpserver服务基础地址
   */
  private static final String SYSTEM_ENV_JUMPSERVER_SERVER = "JUMPSERVER_SERVER";

  /**
   * 环境变量：密钥文件默认存储目录
   */
  private static final String SYSTEM_ENV_JUMPSERVER_KEY_DIR = "JUMPSERVER_KEY_DIR";

  /**
   * 环境变量：会话记录存储目录
   */
  private static final String SYSTEM_ENV_JUMPSERVER_RECORD_PATH = "JUMPSERVER_RECORD_PATH";

  /**
   * Variable read by getDrivePath; when it is unset or blank, DEFAULT_DRIVE_PATH is used.
   */
  private static final String SYSTEM_ENV_JUMPSERVER_DRIVE_PATH = "JUMPSERVER_DRIVE_PATH";

  /**
   * 环境变量：清理会话驱动器
   */
  private static final String SYSTEM_ENV_JUMPSERVER_CLEAR_DRIVE_SESSION = "JUMPSERVER_CLEAR_DRIVE_SESSION";


  /**
   * 环境变量：清理会话驱动器计划任务
   */
  private static final String SYSTEM_ENV_JUMPSERVER_CLEAR_DRIVE_SCHEDULE = "JUMPSERVER_CLEAR_DRIVE_SCHEDULE";

  /**
   * 环境变量：初始化注册Token
   */
  private static final String SYSTEM_ENV_BOOTSTRAP_TOKEN = "BOOTSTRAP_TOKEN";

  /**
   * 环境变量：默认开启Remote App复制粘贴
   */
  private static final String SYSTEM_ENV_JUMPSERVER_REMOTE_APP_COPY_PASTE_ENABLE = "JUMPSERVER_REMOTE_APP_COPY_PASTE_ENABLE";

  /**
   * 环境变量：默认开启Remote App上传下载
   */
  private static final String SYSTEM_ENV_JUMPSERVER_REMOTE_APP_UPLOAD_DOWNLOAD_ENABLE = "JUMPSERVER_REMOTE_APP_UPLOAD_DOWNLOAD_ENABLE";

  /**
   * 环境变量：全局禁用复制粘贴
   */
  private static final String SYSTEM_ENV_JUMPSERVER_DISABLE_ALL_COPY_PASTE = "JUMPSERVER_DISABLE_ALL_COPY_PASTE";

  /**
   * 环境变量：全局禁用上传下载
   */
  private static final String SYSTEM_ENV_JUMPSERVER_DISABLE_ALL_UPLOAD_DOWNLOAD = "JUMPSERVER_DISABLE_ALL_UPLOAD_DOWNLOAD";

  /**
   * 默认初始化注册Token
   */
  private static final String DEFAULT_BOOTSTRAP_TOKEN = "PleaseChangeMe";

  /**
   * Stored without a trailing separator; getDrivePath appends one before returning it.
   */
  private static final String DEFAULT_DRIVE_PATH = "/config/guacamole/drive";

  /**
   * Stored without a trailing separator; getRecordPath appends one before returning it.
   */
  private static final String DEFAULT_RECORD_PATH = "/config/guacamole/record";

  /**
   * 设备注册接口
   */
  private static final String API_REGISTER_TERMINAL = "/api/v2/terminal/terminal-registrations/";

  /**
   * 获取设备配置详情
   */
  private static final String API_GET_TERMINAL_CONFIG = "/api/v1/terminal/terminals/config/";

  /**
   * Token认证信息
   */
  private static final String API_GET_TOKEN_INFO = "/api/v1/users/connection-token/?token={TOKEN}";

  /**
   * 获取用户信息
   */
  private static final String API_GET_USER = "/api/v1/users/profile/";

  /**
   * 获取用户详细信息
   */
  private static final String API_GET_USER_DETAIL = "/api/v1/users/users/{UID}/";

  /**
   * 获取Asset信息
   */
  private static final String API_GET_ASSET = "/api/v1/assets/assets/{AID}/";

  /**
   * 获取Platform信息
   */
  private static final String API_GET_ASSET_PLATFORM = "/api/v1/assets/assets/{AID}/platform/";

  /**
   * 获取Domain详细信息（包含网关信息）
   */
  private static final String API_GET_DOMAIN = "/api/v1/assets/domains/{DOMAIN}/?gateway=1";

  /**
   * 获取系统用户信息
   */
  private static final String API_GET_SYSTEM_USER = "/api/v1/assets/system-users/{SUID}/assets/{AID}/auth-info/?username={USERNAME}&user_id={UID}";

  /**
   * 验证用户权限
   */
  private static final String API_VALIDATE_PERMISSION = "/api/v1/perms/asset-permissions/user/actions/?user_id={UID}&asset_id={AID}&system_user_id={SUID}";

  /**
   * 获取远程应用信息
   */
  private static final String API_GET_REMOTE_APP = "/api/v1/applications/remote-apps/{RAID}/connection-info/";

  /**
   * 验证用户对远程应用的权限
   */
  private static final String API_VALIDATE_REMOTE_APP = "/api/v1/perms/remote-app-permissions/user/validate/?user_id={UID}&remote_app_id={RAID}&system_user_id={SUID}";

  /**
   * 终端设备状态心跳
   */
  private static final String API_HEART_BEAT = "/api/v1/terminal/terminals/status/?from_guacamole=1";

  /**
   * 获取终端任务
   */
  private static final String API_TERMINAL_TASK = "/api/v1/terminal/tasks/{TID}/";

  /**
   * 注册会话
   */
  private static final String API_REGISTER_SESSION = "/api/v1/terminal/sessions/";

  /**
   * 会话操作
   */
  private static final String API_TERMINAL_SESSION = "/api/v1/terminal/sessions/{SID}/";

  /**
   * 会话记录回放
   */
  private static final String API_TERMINAL_SESSION_REPLAY = "/api/v1/terminal/sessions/{SID}/replay/";

  /**
   * The {AID} placeholder is filled in getAssetGatewaysUrl.
   */
  private static final String API_GET_ASSET_GATEWAYS = "/api/v1/assets/assets/{AID}/gateways/";

  /**
   * Template with no placeholders, returned by getSessionFileActionRecordUrl on the current base
   * address.
   */
  private static final String API_FTP_LOG = "/api/v1/audits/ftp-logs/";

  /**
   * 上报终端状态
   */
  private static final String API_TERMINAL_STAT = "/api/v1/terminal/status/";

  /**
   * Declares GuacamoleException because the LocalEnvironment constructor can throw it; nothing
   * else is initialised here.
   */
  public JumpserverEnvironment() throws GuacamoleException {

  }
  
  private String getJumpServer() {
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_SERVER, DEFAULT_JUMPSERVER_SERVER);
  }

  /**
   * 获取密钥文件默认存储目录
   */
  public String getKeyDir() {
    // Returns the raw value, which may lack a trailing separator; getKeyFilePath normalises it
    // before appending the file name.
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_KEY_DIR, DEFAULT_KEY_DIR);
  }

  /**
   * 获取密钥文件路径（完整）
   */
  public String getKeyFilePath() {
    String dir = getKeyDir();
    // Appends the separator only when it is missing, so on Unix both /config/guacamole and
    // /config/guacamole/ yield /config/guacamole/jumpserver.key.
    if (!dir.endsWith(File.separator)) {
      dir += File.separator;
    }
    return dir + DEFAULT_KEY_FILE;
  }

  /**
   * 获取会话记录存储目录
   */
  public String getRecordPath() {
    String recordPath = getSystemEnv(SYSTEM_ENV_JUMPSERVER_RECORD_PATH, DEFAULT_RECORD_PATH);
    // The default /config/guacamole/record becomes /config/guacamole/record/; a value that already
    // ends in the separator is returned unchanged.
    if (!recordPath.endsWith(File.separator)) {
      recordPath += File.separator;
    }
    return recordPath;
  }

  public String getDrivePath() {
    String drivePath = getSystemEnv(SYSTEM_ENV_JUMPSERVER_DRIVE_PATH, DEFAULT_DRIVE_PATH);
    // Same normalisation as getRecordPath, so /config/guacamole/drive becomes
    // /config/guacamole/drive/.
    if (!drivePath.endsWith(File.separator)) {
      drivePath += File.separator;
    }
    return drivePath;
  }
  
  public String getClearDriveSession() {
    // Returns the text "false" when the variable is unset or blank; callers receive a string and
    // must parse it themselves.
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_CLEAR_DRIVE_SESSION, "false");
  }

  public String getClearDriveSchedule() {
    // Returns null when the variable is unset or blank, so callers must handle null.
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_CLEAR_DRIVE_SCHEDULE, null);
  }
  
  public String getBootstrapToken() {
    // Falls back to DEFAULT_BOOTSTRAP_TOKEN when the variable is unset or blank.
    return getSystemEnv(SYSTEM_ENV_BOOTSTRAP_TOKEN, DEFAULT_BOOTSTRAP_TOKEN);
  }

  public String getRemoteAppCopyPasteEnable() {
    // This getter and the three after it return null instead of a default when the variable is
    // unset or blank; interpreting the text is left to callers.
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_REMOTE_APP_COPY_PASTE_ENABLE, null);
  }

  public String getRemoteAppUploadDownloadEnable() {
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_REMOTE_APP_UPLOAD_DOWNLOAD_ENABLE, null);
  }

  public String getDisableAllCopyPaste() {
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_DISABLE_ALL_COPY_PASTE, null);
  }

  public String getDisableAllUploadDownload() {
    return getSystemEnv(SYSTEM_ENV_JUMPSERVER_DISABLE_ALL_UPLOAD_DOWNLOAD, null);
  }

  /**
   * 获取设备注册接口（完整）
   */
  public String getRegisterTerminalUrl() {
    return getJumpServer() + API_REGISTER_TERMINAL;
  }

  /**
   * 获取设备配置详情接口（完整）
   */
  public String getTerminalConfigUrl() {
    return getJumpServer() + API_GET_TERMINAL_CONFIG;
  }

  /**
   * 获取设备心跳接口（完整）
   */
  public String getHeartbeatUrl() {
    return getJumpServer() + API_HEART_BEAT;
  }

  /**
   * 获取设备任务接口（完整）
   */
  public String getTerminalTaskUrl(String taskID) {
    // String.replace inserts taskID verbatim with no URL encoding; a null taskID makes replace
    // throw NullPointerException.
    return getJumpServer() + API_TERMINAL_TASK.replace("{TID}", taskID);
  }

  /**
   * 获取Token认证信息接口（完整）
   */
  public String getTokenInfoUrl(String token) {
    // The token goes into the query string without encoding, so characters such as & in it would
    // change how the query parses.
    return getJumpServer() + API_GET_TOKEN_INFO.replace("{TOKEN}", token);
  }

  /**
   * 获取用户信息接口（完整）
   */
  public String getUserUrl() {
    return getJumpServer() + API_GET_USER;
  }

  /**
   * 获取用户详细信息接口（完整）
   */
  public String getUserDetailUrl(String userId) {
    return getJumpServer() + API_GET_USER_DETAIL.replace("{UID}", userId);
  }

  /**
   * 获取Asset信息接口（完整）
   */
  public String getAssetUrl(String assetId) {
    return getJumpServer() + API_GET_ASSET.replace("{AID}", assetId);
  }

  /**
   * 获取Platform信息接口（完整）
   */
  public String getAssetPlatformUrl(String assetId) {
    return getJumpServer() + API_GET_ASSET_PLATFORM.replace("{AID}", assetId);
  }

  /**
   * 获取Domain详细信息（包含网关信息）接口（完整）
   */
  public String getDomainUrl(String domain) {
    return getJumpServer() + API_GET_DOMAIN.replace("{DOMAIN}", domain);
  }

  /**
   * 获取asset网关列表接口（完整）
   */
  public String getAssetGatewaysUrl(String assetId) {
    return getJumpServer() + API_GET_ASSET_GATEWAYS.replace("{AID}", assetId);
  }

  /**
   * 获取系统用户信息接口（完整）
   */
  public String getSystemUserUrl(String systemUserId, String assetId, String username, String userId) {
    // Replacements run in sequence, so a value that contains a later placeholder such as {UID}
    // would itself be substituted; e.g. s1, a1, bob, u1 give
    // .../system-users/s1/assets/a1/auth-info/?username=bob&user_id=u1.
    String replace = API_GET_SYSTEM_USER.replace("{SUID}", systemUserId).
            replace("{AID}", assetId)
            .replace("{USERNAME}", username)
            .replace("{UID}", userId);
    return getJumpServer() + replace;
  }

  /**
   * 验证用户权限接口（完整）
   */
  public String getValidatePermissionUrl(String userId, String assetId, String systemUserId) {
    // Ids are inserted verbatim; e.g. u1, a1, s1 give
    // ...?user_id=u1&asset_id=a1&system_user_id=s1.
    String replace = API_VALIDATE_PERMISSION.replace("{UID}", userId)
            .replace("{AID}", assetId)
            .replace("{SUID}", systemUserId);
    return getJumpServer() + replace;
  }

  /**
   * 获取远程应用信息接口（完整）
   */
  public String getRemoteAppUrl(String remoteAppId) {
    return getJumpServer() + API_GET_REMOTE_APP.replace("{RAID}", remoteAppId);
  }

  /**
   * 验证用户对远程应用的权限接口（完整）
   */
  public String getValidateRemoteAppUrl(String userId, String remoteAppId, String systemUserId) {
    // Same pattern as getValidatePermissionUrl: e.g. u1, r1, s1 give
    // ...?user_id=u1&remote_app_id=r1&system_user_id=s1.
    String replace = API_VALIDATE_REMOTE_APP.replace("{UID}", userId)
            .replace("{RAID}", remoteAppId)
            .replace("{SUID}", systemUserId);
    return getJumpServer() + replace;
  }

  /**
   * 注册会话接口（完整）
   */
  public String getRegisterSessionUrl() {
    return getJumpServer() + API_REGISTER_SESSION;
  }

  /**
   * 会话操作接口
   */
  public String getTerminalSessionUrl(String uuid) {
    // The uuid fills {SID}; the replay URL below shares this session path and adds replay/.
    return getJumpServer() + API_TERMINAL_SESSION.replace("{SID}", uuid);
  }

  /**
   * 会话记录回放接口
   */
  public String getTerminalSessionReplayUrl(String uuid) {
    return getJumpServer() + API_TERMINAL_SESSION_REPLAY.replace("{SID}", uuid);
  }

  /**
   * Takes no session id; it returns the fixed ftp-logs endpoint on the current base address.
   */
  public String getSessionFileActionRecordUrl() {
    return getJumpServer() + API_FTP_LOG;
  }

  /**
   * 上报终端状态接口（完整）
   */
  public String getStatUrl() {
    return getJumpServer() + API_TERMINAL_STAT;
  }

  /**
   * 根据参数名获取对应环境变量的值
   *
   * @param param 参数名
   */
  public String getRDPParameter(DisplayParameters.RDP param) {
    // The variable name is whatever param.name() returns, and an unset or blank variable yields
    // that parameter's getDefaultValue().
    return getSystemEnv(param.name(), param.getDefaultValue());
  }

  /**
   * 根据参数名获取对应环境变量的值
   *
   * @param param 参数名
   */
  public String getVNCParameter(DisplayParameters.VNC param) {
    // Same lookup as getRDPParameter, applied to VNC parameters.
    return getSystemEnv(param.name(), param.getDefaultValue());
  }

  private String getSystemEnv(String name, String defaultValue) {
    // System.getenv returns null for an unset variable; that value, and any value
    // StringUtil.isBlank reports as blank, fall back to defaultValue, which is null for the flag
    // getters.
    String value = System.getenv(name);
    if (StringUtil.isBlank(value)) {
      return defaultValue;
    }
    return value;
  }
}
