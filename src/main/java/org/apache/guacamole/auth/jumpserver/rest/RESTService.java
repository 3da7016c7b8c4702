/*
 * Exposes JSON endpoints that turn HTTP request parameters into AssetRequest objects and pass them
 * to JumpserverConfigurationService, which adds remote apps, adds assets directly or by token, and
 * deletes assets. Each handler builds its request and answers a missing required id with a 400
 * ReturnHolder. On success it wraps the service's string result in a 200 ReturnHolder. Any thrown
 * exception is logged and returned as a 500 ReturnHolder carrying the exception message.
 */
package org.apache.guacamole.auth.jumpserver.rest;

import com.google.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.guacamole.auth.jumpserver.configuration.JumpserverConfigurationService;
import org.apache.guacamole.auth.jumpserver.utils.ReturnHolder;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces("application/json")
public class RESTService {
	private final static Logger logger = LoggerFactory.getLogger(RESTService.class);
	
	@Inject
    private JumpserverConfigurationService jumpserverConfigurationService;
	
	/**
	 * Copies the shared parameters onto a fresh AssetRequest. A parameter absent from the request
	 * leaves its field null, which the callers test to produce a 400. Credentials are not read
	 * here, so each caller sets username and password itself.
	 */
	private AssetRequest getAssetRequest(HttpServletRequest request) {
		AssetRequest assetRequest = new AssetRequest();
		assetRequest.setUserId(request.getParameter("user_id"));
		assetRequest.setAssetId(request.getParameter("asset_id"));
		assetRequest.setRemoteAppId(request.getParameter("remote_app_id"));
		assetRequest.setSystemUserId(request.getParameter("system_user_id"));
		assetRequest.setWidth(request.getParameter("width"));
		assetRequest.setHeight(request.getParameter("height"));
		return assetRequest;
	}
	
	@POST
	@Path("/remote-app/add")
	public Object addRemoteApp(@Context HttpServletRequest request, @FormParam("username") String username, @FormParam("password") String password) {
		try {
			AssetRequest assetRequest = getAssetRequest(request);
			assetRequest.setUsername(username);
			assetRequest.setPassword(password);
			
			// Only null counts as missing, so an empty value such as user_id= reaches the service.
			// asset_id is not required for remote apps.
			if (assetRequest.getUserId() == null || assetRequest.getRemoteAppId() == null || assetRequest.getSystemUserId() == null) {
				return new ReturnHolder(400, "user_id、remote_app_id、system_user_id不能为空");
			}
			
			String result = jumpserverConfigurationService.addRemoteApp(assetRequest);
			return new ReturnHolder(200, result);
		} catch (Exception e) {
			logger.error("[/remote-app/add]添加RemoteApp出现异常", e);
			return new ReturnHolder(500, e.getMessage());
		}
	}
	
	@POST
	@Path("/asset/add")
	public Object add(@Context HttpServletRequest request, @FormParam("username") String username, @FormParam("password") String password) {
		try {
			AssetRequest assetRequest = getAssetRequest(request);
			assetRequest.setUsername(username);
			assetRequest.setPassword(password);
			
			// Same check as for remote apps, with asset_id required in place of remote_app_id.
			if (assetRequest.getUserId() == null || assetRequest.getAssetId() == null || assetRequest.getSystemUserId() == null) {
				return new ReturnHolder(400, "user_id、asset_id、system_user_id不能为空");
			}
			
			String result = jumpserverConfigurationService.addAsset(assetRequest);
			return new ReturnHolder(200, result);
		} catch (Exception e) {
			logger.error("[/asset/add]添加资产出现异常", e);
			return new ReturnHolder(500, e.getMessage());
		}
	}
	
	@GET
	@Path("/asset/token/add")
	public Object addByToken(@Context HttpServletRequest request) {
		try {
			// The token flow fills only the token and screen size. The user, asset and system user
			// ids stay unset.
			AssetRequest addRequest = new AssetRequest();
			addRequest.setToken(request.getParameter("asset_token"));
			addRequest.setWidth(request.getParameter("width"));
			addRequest.setHeight(request.getParameter("height"));
			
			// Unlike the id checks in the other handlers, this uses StringUtil.isBlank rather than
			// a plain null test.
			if (StringUtil.isBlank(addRequest.getToken())) {
				return new ReturnHolder(400, "asset_token不能为空");
			}
			
			String result = jumpserverConfigurationService.addAssetByToken(addRequest);
			return new ReturnHolder(200, result);
		} catch (Exception e) {
			logger.error("[/asset/token/add]添加资产出现异常", e);
			return new ReturnHolder(500, e.getMessage());
		}
	}

	@GET
	@Path("/asset/delete")
	public Object delete(@Context HttpServletRequest request) {
		try {
			String userId  = request.getParameter("user_id");
			String assetId = request.getParameter("asset_id");

			if (userId == null || assetId == null) {
				return new ReturnHolder(400, "user_id、asset_id" );
			}

			AssetRequest deleteRequest = new AssetRequest();
			deleteRequest.setAssetId(assetId);
			deleteRequest.setUserId(userId);

			// deleteAsset returns no result, so success is reported whenever it does not throw.
			jumpserverConfigurationService.deleteAsset(deleteRequest);
			return new ReturnHolder(200, "删除成功");
		} catch (Exception e) {
			logger.error("[/asset/delete]删除资产出现异常", e);
			return new ReturnHolder(500, e.getMessage());
		}
	}
}
