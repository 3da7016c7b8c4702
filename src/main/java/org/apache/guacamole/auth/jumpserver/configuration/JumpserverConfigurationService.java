/*
 * Turns a connection request into a Guacamole connection in the requesting user's context. Each of
 * the three add entry points checks access its own way: a permission lookup for assets, validation
 * for RemoteApps, or a token resolved to IDs before the asset path runs. All three end in
 * addConnection, which loads the system user, asset and platform, builds a configuration under a
 * fresh UUID identifier and adds it to the context's connection directory. Contexts live in
 * UserContextMap by user ID and are created on first use, so connections added over REST appear in
 * the context Guacamole receives at login.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import com.google.inject.Inject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;
import org.apache.guacamole.auth.jumpserver.api.Asset;
import org.apache.guacamole.auth.jumpserver.api.Gateway;
import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.api.Permission;
import org.apache.guacamole.auth.jumpserver.api.Platform;
import org.apache.guacamole.auth.jumpserver.api.RemoteApp;
import org.apache.guacamole.auth.jumpserver.api.SystemUser;
import org.apache.guacamole.auth.jumpserver.api.TokenInfo;
import org.apache.guacamole.auth.jumpserver.api.User;
import org.apache.guacamole.auth.jumpserver.rest.AssetRequest;
import org.apache.guacamole.auth.jumpserver.utils.ForwardPortUtil;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将Jumpserver资产转换为Guacamole连接, 并加入对应用户的上下文
 */
public class JumpserverConfigurationService {

    private final static Logger logger = LoggerFactory.getLogger(JumpserverConfigurationService.class);

    @Inject
    private JumpserverEnvironment environment;

    @Inject
    private JumpserverService jumpserverService;

    /**
     * Injected as the live provider instance and passed to every JumpserverUserContext created
     * here.
     */
    @Inject
    private AuthenticationProvider authProvider;

    /**
     * 添加资产连接, 返回连接标识
     */
    public String addAsset(AssetRequest request) throws GuacamoleException {
        // All three IDs come from the request. A null permission and a permission that forbids
        // connecting are rejected in the same way.
        Permission permission = jumpserverService.getPermission(request.getUserId(), request.getAssetId(), request.getSystemUserId());
        if (permission == null || !permission.enableConnect()) {
            throw new GuacamoleException("没有连接该资产的权限");
        }
        // A null name makes the asset hostname the connection name, and null RemoteApp parameters
        // add nothing.
        return addConnection(request, request.getAssetId(), null, permission, null);
    }

    /**
     * 添加RemoteApp连接, 权限来自RemoteApp配置
     */
    public String addRemoteApp(AssetRequest request) throws GuacamoleException {
        // Validation happens before the RemoteApp is fetched, so an ID that fails the check never
        // loads its parameters.
        if (!jumpserverService.validateRemoteApp(request.getUserId(), request.getRemoteAppId(), request.getSystemUserId())) {
            throw new GuacamoleException("没有连接该RemoteApp的权限");
        }
        RemoteApp remoteApp = jumpserverService.getRemoteApp(request.getRemoteAppId());
        if (remoteApp == null) {
            throw new GuacamoleException("获取RemoteApp失败");
        }
        // The connection targets the asset that hosts the app. RemoteAppPermission supplies the
        // drive and clipboard flags instead of a per-user permission lookup.
        return addConnection(request, remoteApp.getAsset(), remoteApp.getName(), Permission.RemoteAppPermission(), remoteApp.getParameters());
    }

    /**
     * 根据连接Token添加资产连接
     */
    public String addAssetByToken(AssetRequest request) throws GuacamoleException {
        TokenInfo tokenInfo = jumpserverService.getTokenInfo(request.getToken());
        if (tokenInfo == null) {
            throw new GuacamoleException("asset_token无效");
        }
        // Overwrites the user, asset and system user IDs in place, so any IDs the caller sent are
        // replaced by the token's.
        request.setUserId(tokenInfo.getUser());
        request.setAssetId(tokenInfo.getAsset());
        request.setSystemUserId(tokenInfo.getSystemUser());
        // Goes through addAsset, so the token's user still needs connect permission on the asset.
        return addAsset(request);
    }

    /**
     * 从用户上下文中删除该资产的所有连接
     */
    public void deleteAsset(AssetRequest request) throws GuacamoleException {
        // Returns without creating a context when the user has none yet.
        UserContext userContext = UserContextMap.get(request.getUserId());
        if (userContext == null) {
            return;
        }
        Directory<Connection> directory = userContext.getConnectionDirectory();
        // Matches on the assetId parameter that addConnection stores, so every connection to that
        // asset is removed, including RemoteApp connections hosted on it.
        for (String identifier : directory.getIdentifiers()) {
            Connection connection = directory.get(identifier);
            if (StringUtil.equals(request.getAssetId(), connection.getConfiguration().getParameter("assetId"))) {
                directory.remove(identifier);
                logger.info("删除连接: " + identifier);
            }
        }
    }

    /**
     * 获取用户的上下文, 不存在时创建
     */
    public UserContext getUserContext(User user) {
        // The map is shared by login and REST calls, so both work on the same connection directory
        // for a user ID.
        UserContext userContext = UserContextMap.get(user.getId());
        if (userContext == null) {
            // Starts with an empty connection map; connections arrive only through addConnection.
            userContext = new JumpserverUserContext(authProvider, user.getUsername(), new HashMap<>());
            UserContextMap.put(user.getId(), userContext);
        }
        return userContext;
    }

    private String addConnection(AssetRequest request, String assetId, String name, Permission permission,
                                 Map<String, String> remoteAppParameters) throws GuacamoleException {
        String userId = request.getUserId();
        // Resolves the user from the cache or from Jumpserver and makes sure a context exists
        // before anything is added to it.
        UserContext userContext = getUserContext(getUser(userId));
        // A blank request username becomes the empty string. It is passed to the system user
        // lookup and later means the system user's own login name is used.
        String username = StringUtil.isBlank(request.getUsername()) ? "" : request.getUsername();
        SystemUser systemUser = jumpserverService.getSystemUser(request.getSystemUserId(), assetId, username, userId);
        if (systemUser == null) {
            throw new GuacamoleException("获取系统用户失败");
        }
        // The system user's protocol is passed to the asset lookup, and the configuration's
        // protocol and port come from the asset returned.
        Asset asset = jumpserverService.getAsset(assetId, systemUser.getProtocol());
        if (asset == null) {
            throw new GuacamoleException("获取资产失败");
        }
        // A platform is required even for VNC, although only non-VNC connections read its meta.
        Platform platform = jumpserverService.getAssetPlatform(assetId);
        if (platform == null) {
            throw new GuacamoleException("获取资产Platform失败");
        }

        // The same random UUID is the connection identifier, the recording file name and the drive
        // folder name.
        String identifier = UUID.randomUUID().toString();
        GuacamoleConfiguration config = new GuacamoleConfiguration();
        config.setProtocol(asset.getProtocol());
        config.setParameter("hostname", asset.getIp());
        config.setParameter("port", asset.getPort());
        // 资产在网域中时经网关转发
        if (StringUtil.isNotBlank(asset.getDomain())) {
            // Runs when the domain ID is not blank. The forward starts when the connection is
            // added, not when it is opened, and the hostname and port set just above are
            // overwritten with the local host IP and the forward's listen port.
            ForwardPort forwardPort = startForward(assetId, asset);
            config.setParameter("hostname", ForwardPortUtil.getLocalHostIP());
            config.setParameter("port", String.valueOf(forwardPort.getListen()));
        }
        // Non-blank request values win over the system user's stored login. A request with
        // username admin and no password gets admin together with the system user's password.
        config.setParameter("username", StringUtil.isBlank(username) ? systemUser.getUsername() : username);
        config.setParameter("password", StringUtil.isBlank(request.getPassword()) ? systemUser.getPassword() : request.getPassword());

        // These parameters carry Jumpserver IDs and names on the configuration so that code such
        // as deleteAsset's assetId match can read them back.
        config.setParameter("asset", name == null ? asset.getHostname() : name);
        config.setParameter("orgId", asset.getOrgId());
        config.setParameter("userId", userId);
        config.setParameter("assetId", assetId);
        config.setParameter("systemUserId", request.getSystemUserId());
        config.setParameter("systemUserName", systemUser.getName());

        // 录像按日期(UTC)分目录
        String date = new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd");
        // recordPath is joined without a separator, so it needs a trailing one. The folder date is
        // in UTC, giving recordPath, then yyyy-MM-dd, then a separator.
        config.setParameter("recording-path", environment.getRecordPath() + date + File.separator);
        config.setParameter("recording-name", identifier);
        config.setParameter("create-recording-path", "true");

        // drivePath is also joined directly, giving every connection its own folder named after
        // the identifier.
        config.setParameter("drive-path", environment.getDrivePath() + identifier);
        config.setParameter("enable-drive", String.valueOf(permission.enableDrive()));
        config.setParameter("create-drive-path", "true");
        // Permission flags are inverted for the disable parameters, so an allowed copy gives
        // disable-copy false.
        config.setParameter("disable-copy", String.valueOf(!permission.enableCopy()));
        config.setParameter("disable-paste", String.valueOf(!permission.enablePaste()));
        config.setParameter("disable-download", String.valueOf(!permission.enableDownload()));
        config.setParameter("disable-upload", String.valueOf(!permission.enableUpload()));
        // Width and height are set only when given and not blank.
        setParameter(config, "width", request.getWidth());
        setParameter(config, "height", request.getHeight());

        // Any protocol other than exactly vnc gets the RDP display parameters, the platform
        // settings and the RemoteApp settings.
        if ("vnc".equals(asset.getProtocol())) {
            for (DisplayParameters.VNC param : DisplayParameters.VNC.values()) {
                setParameter(config, param.getParameter(), environment.getVNCParameter(param));
            }
        } else {
            for (DisplayParameters.RDP param : DisplayParameters.RDP.values()) {
                setParameter(config, param.getParameter(), environment.getRDPParameter(param));
            }
            // A null meta is skipped, and missing or blank security and console keys are dropped
            // by setParameter.
            if (platform.getMeta() != null) {
                setParameter(config, "security", platform.getMeta().get("security"));
                setParameter(config, "console", platform.getMeta().get("console"));
            }
            // Applied last, so a RemoteApp key that matches an earlier parameter replaces its
            // value.
            if (remoteAppParameters != null) {
                remoteAppParameters.forEach((key, value) -> setParameter(config, key, value));
            }
        }

        // The name is the final asset parameter, which is the RemoteApp name or else the asset
        // hostname.
        userContext.getConnectionDirectory().add(new JumpserverConnection(config.getParameter("asset"), identifier, config));
        logger.info("添加连接: " + identifier + ", 资产: " + config.getParameter("asset"));
        return identifier;
    }

    /**
     * 开启经资产网关的端口转发
     */
    private ForwardPort startForward(String assetId, Asset asset) throws GuacamoleException {
        // Null and empty lists are both rejected. Only the first gateway is used, with no fallback
        // to the others.
        List<Gateway> gateways = jumpserverService.getAssetGateways(assetId);
        if (gateways == null || gateways.isEmpty()) {
            throw new GuacamoleException("获取资产网关失败");
        }
        Gateway gateway = gateways.get(0);
        ForwardPort forwardPort = ForwardPortUtil.newForwardPort();
        forwardPort.setHost(gateway.getIp());
        forwardPort.setPort(gateway.getPort());
        forwardPort.setRemoteAddr(asset.getIp() + ":" + asset.getPort());
        forwardPort.setUsername(gateway.getUsername());
        forwardPort.setPassword(gateway.getPassword());
        forwardPort.setPrivateKey(gateway.getPrivateKey());
        try {
            ForwardPortUtil.start(forwardPort);
        } catch (GuacamoleException e) {
            // Removes the entry created by newForwardPort under its listen port before the
            // exception propagates.
            ForwardPortUtil.remove(forwardPort.getListen());
            throw e;
        }
        return forwardPort;
    }

    /**
     * 用户未登录过时向Jumpserver获取
     */
    private User getUser(String userId) throws GuacamoleException {
        // The cache holds users who logged in as well as users fetched here. A fetched user has no
        // forwarded address set.
        User user = UserMap.get(userId);
        if (user == null) {
            user = jumpserverService.getUser(userId);
            if (user == null) {
                throw new GuacamoleException("获取用户失败: " + userId);
            }
            UserMap.put(userId, user);
        }
        return user;
    }

    /**
     * Skips null and blank values, so an empty default or a missing value leaves the parameter
     * unset rather than set to an empty string.
     */
    private void setParameter(GuacamoleConfiguration config, String name, String value) {
        if (StringUtil.isNotBlank(value)) {
            config.setParameter(name, value);
        }
    }
}
