/*
 * Client for the Jumpserver core REST API. Each method takes a URL from JumpserverEnvironment and
 * makes one HTTP call through HttpClientUtil. It then maps the status code to a parsed object or
 * true, or to null or false on any unexpected status. Terminal registration uses the
 * BootstrapToken header, and the cookie user lookup forwards the browser's cookies; every other
 * call uses HttpClientUtil.getSignConfig(). Heartbeats add host load figures from
 * JumpserverSystemStateService. Only getRegisterTerminal throws on a status; other failures are
 * logged and returned as null or false, so callers must check for them.
 */
package org.apache.guacamole.auth.jumpserver.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;
import org.apache.guacamole.auth.jumpserver.session.JumpserverSession;
import org.apache.guacamole.auth.jumpserver.state.JumpserverSystemStateService;
import org.apache.guacamole.auth.jumpserver.utils.HttpClientConfig;
import org.apache.guacamole.auth.jumpserver.utils.HttpClientUtil;
import org.apache.guacamole.auth.jumpserver.utils.ReturnHolder;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JumpserverService {

    private final static Logger logger = LoggerFactory.getLogger(JumpserverService.class);

    /**
     * Supplies every endpoint URL and the bootstrap token used below.
     */
    @Inject
    private JumpserverEnvironment environment;

    /**
     * Source of the CPU, memory and disk figures sent with each heartbeat.
     */
    @Inject
    private JumpserverSystemStateService jumpserverSystemStateService;

    /**
     * Requests the same user URL as getUser(Cookie[]), but with the signed config instead of
     * cookies; 200 parses the body into User, any other status logs and gives null.
     */
    public User getProfile() {
        String url = environment.getUserUrl();
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("获取终端APP: " + returnHolder);
        if (returnHolder.getCode() == 200) {
            return JSONObject.parseObject(returnHolder.getResult(), User.class);
        } else {
            logger.warn("获取终端APP失败: " + returnHolder);
            return null;
        }
    }


    /**
     * Sends name, comment and the fixed type guacamole as a post body; for example name guac-1 and
     * comment lab give {name=guac-1, comment=lab, type=guacamole}.
     */
    public Terminal getRegisterTerminal(String name, String comment) throws GuacamoleClientException {
        // 注册终端
        String url = environment.getRegisterTerminalUrl();
        HttpClientConfig config = new HttpClientConfig();
        config.addHeader("Authorization", "BootstrapToken " + environment.getBootstrapToken());
        Map<String, String> param = new HashMap<>();
        param.put("name", name);
        param.put("comment", comment);
        param.put("type", "guacamole");
        ReturnHolder returnHolder = HttpClientUtil.post(url, param, config);
        logger.debug("注册终端: " + returnHolder);
        // 201 yields the Terminal parsed from the body and 400 becomes a client exception naming
        // the terminal. Any other status returns null, so callers see two different failure forms.
        if (returnHolder.getCode() == 201) {
            return JSONObject.parseObject(returnHolder.getResult(), Terminal.class);
        } else if (returnHolder.getCode() == 400) {
            throw new GuacamoleClientException("注册失败，可能已经注册过，请检查终端名称: " + name);
        } else {
            logger.warn("注册终端失败: " + returnHolder);
            return null;
        }
    }


    /**
     * Only 200 is success: the parsed TerminalConfig carries the heartbeat interval, replay
     * storage and global disable switches. Null is returned on any other status.
     */
    public TerminalConfig getTerminalConfig() {
        // 获取终端配置
        String url = environment.getTerminalConfigUrl();
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("获取终端配置: " + returnHolder);
        if (returnHolder.getCode() == 200) {
            return JSONObject.parseObject(returnHolder.getResult(), TerminalConfig.class);
        } else {
            logger.warn("获取终端配置失败: " + returnHolder);
            return null;
        }
    }


    /**
     * Reports liveness and load and returns the tasks from the response. sessions must be non-null
     * because its size is read for session_online; for sessions {s1, s2} the set is sent as
     * sessions and session_online as 2.
     */
    public List<SessionTask> getHeartbeat(String bootTime, Set<String> sessions) {
        // 心跳获取Task
        String url = environment.getHeartbeatUrl();
        Map<String, Object> body = new HashMap<>();

        // Load figures are sampled on every call, so each heartbeat carries the values read at
        // that moment.
        float cpuLoad1 = jumpserverSystemStateService.getCpuLoad1Avg();
        float memUsagePercent = jumpserverSystemStateService.getMemoryUsage();
        float diskUsagePercent = jumpserverSystemStateService.getDiskUsage();

        // threads and from_guacamole go as the string "1", not as numbers.
        body.put("threads", "1");
        body.put("from_guacamole", "1");
        body.put("boot_time", bootTime);
        body.put("sessions", sessions);
        body.put("session_online", sessions.size());

        body.put("cpu_load", cpuLoad1);
        body.put("memory_used", memUsagePercent);
        body.put("disk_used", diskUsagePercent);

        logger.debug("心跳 body: " + body);
        // The heartbeat goes through postJSON with an Object map holding a set and floats, while
        // registration and session calls use post with String maps.
        ReturnHolder returnHolder = HttpClientUtil.postJSON(url, body, HttpClientUtil.getSignConfig());
        logger.debug("心跳 result: " + returnHolder);
        // 201 yields the task list parsed as a JSON array. Any other status returns null rather
        // than an empty list, so a failed heartbeat can be told apart from one with no tasks.
        if (returnHolder.getCode() == 201) {
            return JSONArray.parseArray(returnHolder.getResult(), SessionTask.class);
        } else {
            logger.warn("心跳失败" + returnHolder);
            return null;
        }
    }

    /**
     * Marks the given task finished by PATCHing is_finished=true to the per-task URL; only 200
     * counts as success.
     */
    public boolean terminalTask(String taskID) {
        // 更新完成Session任务
        String url = environment.getTerminalTaskUrl(taskID);
        Map<String, String> body = new HashMap<>();
        body.put("is_finished", "true");
        logger.info("更新Session Task: " + taskID);
        ReturnHolder returnHolder = HttpClientUtil.patch(url, body, HttpClientUtil.getSignConfig());
        if (returnHolder.getCode() == 200) {
            return true;
        } else {
            logger.warn("更新Session Task失败: " + returnHolder);
            return false;
        }
    }

    // ##################### 用户 #####################

    public User getUser(Cookie[] cookies) {
        // Null cookies return null before any request is made.
        if (cookies == null) {
            return null;
        }
        // 根据Cookie获取当前用户信息
        String url = environment.getUserUrl();
        HttpClientConfig config = new HttpClientConfig();
        StringBuilder builder = new StringBuilder();
        // Joins each cookie as name=value followed by "; ", so cookies a=1 and b=2 give the header
        // "a=1; b=2; " with the trailing separator kept.
        for (Cookie cookie : cookies) {
            builder.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
        }

        config.addHeader("Cookie", builder.toString());

        // This call carries only the Cookie header, not the signed config, so the result depends
        // on the forwarded cookies.
        ReturnHolder returnHolder = HttpClientUtil.get(url, config);
        logger.debug("getUser by cookie: " + returnHolder.getResult());
        if (returnHolder.getCode() == 200) {
            User user = JSONObject.parseObject(returnHolder.getResult(), User.class);
            logger.info("getUser by cookie: " + user.getId());
            return user;
        } else {
            logger.warn("获取用户(Cookie)失败: " + returnHolder);
            return null;
        }
    }

    /**
     * Signed like the other lookups. Any status other than 200 gives null.
     */
    public User getUser(String userId) {
        String url = environment.getUserDetailUrl(userId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("getUser by id: " + returnHolder.getResult());
        if (returnHolder.getCode() == 200) {
            User user = JSONObject.parseObject(returnHolder.getResult(), User.class);
            logger.info("getUser by id: " + user.getId());
            return user;
        } else {
            logger.warn("获取用户失败(ID): " + returnHolder);
            return null;
        }
    }


    /**
     * Resolves a connection token with the signed config; 200 parses TokenInfo and other statuses
     * give null. The whole holder, including the body, is logged at info level.
     */
    public TokenInfo getTokenInfo(String token) {
        // 根据token获取连接信息
        String url = environment.getTokenInfoUrl(token);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("getTokenInfo:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            return JSONObject.parseObject(returnHolder.getResult(), TokenInfo.class);
        } else {
            logger.warn("获取TOKEN信息失败: " + returnHolder);
            return null;
        }
    }

    // ##################### Permission #####################

    public RemoteApp getRemoteApp(String remoteAppId) {
        // Looks up a remote application by id; null on any non-200 status.
        String url = environment.getRemoteAppUrl(remoteAppId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("getRemoteApp:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            return JSONObject.parseObject(returnHolder.getResult(), RemoteApp.class);
        } else {
            logger.warn("获取RemoteApp失败: " + returnHolder);
            return null;
        }
    }

    public boolean validateRemoteApp(String userId, String remoteAppId, String systemUserId) {
        // The result is the boolean in the msg field of the response. Any non-200 status returns
        // false, so to callers a server error and a refusal look the same.
        String url = environment.getValidateRemoteAppUrl(userId, remoteAppId, systemUserId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("validateRemoteApp:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            JSONObject object = JSONObject.parseObject(returnHolder.getResult());
            return object.getBoolean("msg");
        } else {
            logger.warn("验证RemoteApp权限失败: " + returnHolder);
            return false;
        }
    }

    public Permission getPermission(String userId, String assetId, String systemUserId) {
        // Fetches the actions the user holds on the asset through the given system user; the
        // returned Permission then answers the enable checks. Null on a non-200 status is distinct
        // from a Permission with no actions.
        String url = environment.getValidatePermissionUrl(userId, assetId, systemUserId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("getPermission:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            return JSONObject.parseObject(returnHolder.getResult(), Permission.class);
        } else {
            logger.warn("获取权限失败: " + returnHolder);
            return null;
        }
    }

    // ##################### Asset #####################

    // 从资产的协议列表中取出匹配的协议与端口
    public Asset getAsset(String assetId, String protocol) {
        // Protocol entries take the form name/port. One entry found by findAny that contains
        // protocol as a substring is split on "/"; for protocol rdp and entries [ssh/22,
        // rdp/3389], protocol becomes rdp and port 3389. If the chosen entry does not split into
        // exactly two parts, no other entry is tried, and protocol and port stay as parsed from
        // the body.
        String url = environment.getAssetUrl(assetId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("getAsset:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            Asset asset = JSONObject.parseObject(returnHolder.getResult(), Asset.class);
            if (asset.getProtocols() != null) {
                asset.getProtocols().stream()
                        .filter(p -> p.contains(protocol))
                        .findAny()
                        .ifPresent(p -> {
                            String[] protocols = p.split("/");
                            if (protocols.length == 2) {
                                asset.setProtocol(protocols[0]);
                                asset.setPort(protocols[1]);
                            }
                        });
            }

            // When nothing matched or the match did not split, protocol or port stays blank unless
            // the body already set them, and the asset is rejected with null.
            if (StringUtil.isBlank(asset.getProtocol()) || StringUtil.isBlank(asset.getPort())) {
                logger.error("资产协议获取失败, systemUser protocol: " + protocol);
                return null;
            }

            return asset;
        } else {
            logger.warn("获取资产失败: " + returnHolder);
            return null;
        }
    }

    // ##################### asset #####################
    public Platform getAssetPlatform(String assetId) {
        // Fetches the platform record of the asset; null on a non-200 status.
        String url = environment.getAssetPlatformUrl(assetId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.info("getAssetPlatform:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            Platform platform = JSONObject.parseObject(returnHolder.getResult(), Platform.class);
            logger.info("{Platform: " + platform);
            return platform;
        } else {
            logger.warn("获取资产Platform失败: " + returnHolder);
            return null;
        }
    }

    public Domain getDomain(String domain) {
        // The domain id is placed in the URL; null on any non-200 status.
        String url = environment.getDomainUrl(domain);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("getDomain:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            Domain d = JSONObject.parseObject(returnHolder.getResult(), Domain.class);
            logger.info("Domain: " + d.getId());
            return d;
        } else {
            logger.warn("获取域（网关）失败: " + returnHolder);
            return null;
        }
    }

    public List<Gateway> getAssetGateways(String assetId) {
        String url = environment.getAssetGatewaysUrl(assetId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("getAssetGateways:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            // The body is parsed as a JSON array; a 200 with an empty array gives an empty list,
            // distinct from the null of a failed request.
            List<Gateway> gateways = JSONObject.parseArray(returnHolder.getResult(), Gateway.class);
            logger.info("Asset Gateways size: " + gateways.size());
            return gateways;
        } else {
            logger.warn("获取域（网关）失败: " + returnHolder);
            return null;
        }
    }

    // ########################### SystemUser ##########################

    public SystemUser getSystemUser(String systemUserId, String assetId, String username, String userId) {
        // All four identifiers go into one URL built by the environment; null on any non-200
        // status.
        String url = environment.getSystemUserUrl(systemUserId, assetId, username, userId);
        ReturnHolder returnHolder = HttpClientUtil.get(url, HttpClientUtil.getSignConfig());
        logger.debug("getSystemUser:" + returnHolder);
        if (returnHolder.getCode() == 200) {
            SystemUser systemUser = JSONObject.parseObject(returnHolder.getResult(), SystemUser.class);
            logger.info("systemUser: " + systemUser.getId());
            return systemUser;
        } else {
            logger.warn("获取资产失败: " + returnHolder);
            return null;
        }
    }


    // #################### Session #####################
    public boolean createSession(JumpserverSession session) {
        // 注册会话
        Map<String, String> body = session.getBody();
        // Registers a session by posting the session's own body map; only 201 counts as success.
        // terminalSession later sends the same map to the per-uuid URL.
        String url = environment.getRegisterSessionUrl();
        logger.info("createSession: " + body);
        ReturnHolder returnHolder = HttpClientUtil.post(url, body, HttpClientUtil.getSignConfig());
        logger.info(returnHolder.toString());
        if (returnHolder.getCode() == 201) {
            logger.info("注册Session成功");
            return true;
        } else {
            logger.warn("注册Session失败: " + returnHolder);
            return false;
        }
    }

    /**
     * Finishes a session by PATCHing its body to the URL keyed by its uuid; 200 is success and
     * anything else gives false.
     */
    public boolean terminalSession(JumpserverSession session) {
        // 结束会话
        Map<String, String> body = session.getBody();
        String uuid = session.getUuid();
        String url = environment.getTerminalSessionUrl(uuid);
        logger.info("finishSession: " + body);
        ReturnHolder returnHolder = HttpClientUtil.patch(url, body, HttpClientUtil.getSignConfig());
        logger.info(returnHolder.toString());
        if (returnHolder.getCode() == 200) {
            logger.info("更新Session成功");
            return true;
        } else {
            logger.warn("更新Session失败: " + returnHolder);
            return false;
        }
    }

    public boolean updateSession(JumpserverSession session) {
        // 标记会话录像上传完毕
        Map<String, String> body = new HashMap<>();
        body.put("has_replay", "true");
        String uuid = session.getUuid();
        String url = environment.getTerminalSessionUrl(uuid);
        logger.info("更新Session成功(录像上传完毕)" + body);
        ReturnHolder returnHolder = HttpClientUtil.patch(url, body, HttpClientUtil.getSignConfig());
        logger.info(returnHolder.toString());
        if (returnHolder.getCode() == 200) {
            logger.info("更新Session成功(录像上传完毕)");
            return true;
        } else {
            logger.warn("更新Session失败: " + returnHolder);
            return false;
        }
    }

    // #################### Record File #####################

    public boolean uploadSessionFileAction(JumpserverSession session) {
        // Posts the session body as a file action record; only 201 counts as success.
        Map<String, String> body = session.getBody();
        String url = environment.getSessionFileActionRecordUrl();
        logger.info("fileAction: " + body);
        ReturnHolder returnHolder = HttpClientUtil.post(url, body, HttpClientUtil.getSignConfig());
        logger.info(returnHolder.toString());
        if (returnHolder.getCode() == 201) {
            logger.info("上传文件操作日志成功");
            return true;
        } else {
            logger.warn("上传文件操作日志失败: " + returnHolder);
            return false;
        }
    }


    /**
     * Posts the given map as JSON to the stat URL. The outcome is only logged, so the caller never
     * learns that a report failed.
     */
    public void reportStat(Map<String, Object> body) {
        String url = environment.getStatUrl();
        ReturnHolder returnHolder = HttpClientUtil.postJSON(url, body, HttpClientUtil.getSignConfig());
        if (returnHolder.getCode() == 201) {
            logger.info("上报状态成功" + returnHolder);
        } else {
            logger.warn("上报状态失败: " + returnHolder);
        }
    }


}
