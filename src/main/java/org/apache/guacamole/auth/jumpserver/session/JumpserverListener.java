/*
 * Forwards Guacamole tunnel and file events to JumpserverSessionService, using the tunnel UUID
 * string as the session key. A tunnel connect registers a session. A tunnel close queues the
 * recording upload and then the session finish. A file operation queues a file-action record.
 */
package org.apache.guacamole.auth.jumpserver.session;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.JumpserverAuthenticationProvider;
import org.apache.guacamole.net.event.FileOperationEvent;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jumpserver session 监听器 , 获取连接打开关闭事件 , 处理session的创建、更新、结束
 *
 * <p>处理session流程
 * <ol>
 *   <li>连接创建：封装session对象，向Jumpserver注册</li>
 *   <li>连接关闭：封装session对象，放入队列，删除Connection数据</li>
 * </ol>
 *
 * <p></p>
 * <p>
 *  由于使用了异步队列，需要重新从Connection中获取参数，存储到session对象中使用
 * </p>
 *
 */
public class JumpserverListener implements Listener {
	private final static Logger logger = LoggerFactory.getLogger(JumpserverListener.class);

    /**
     * Not injected: it is fetched from JumpserverAuthenticationProvider's injector on the first
     * handleEvent call and reused afterwards.
     */
    private JumpserverSessionService jumpserverSessionService;
	
	@Override
	public void handleEvent(Object event) throws GuacamoleException {
		if (jumpserverSessionService == null) {
			jumpserverSessionService = JumpserverAuthenticationProvider.getInjector().getInstance(JumpserverSessionService.class);
		}
		
		/*
		 * Guacamole连接建立
		 */
		if (event instanceof TunnelConnectEvent) {
			String uuid = ((TunnelConnectEvent) event).getTunnel().getUUID().toString();
			// Exceptions from createSession are not caught here, so a failed registration leaves
			// handleEvent as a GuacamoleException.
			jumpserverSessionService.createSession(uuid);
		}
		
		/*
		 * Guacamole隧道关闭
		 */
		try {
			if (event instanceof TunnelCloseEvent) {
				String uuid = ((TunnelCloseEvent) event).getTunnel().getUUID().toString();
				// The upload entry must be built first, because it reads the recording parameters
				// from ConnectionMap synchronously, while the worker that handles the finish entry
				// later removes that connection.
				jumpserverSessionService.uploadSessionRecord(uuid);
				jumpserverSessionService.finishSession(uuid);
			}
		} catch (Exception e) {
			// Close failures are only logged, so file-operation handling below still runs for the
			// same call.
			logger.error("handleEvent error", e);
		}
		/*
		 * Guacamole 文件操作：上传、下载、删除等
		 */
		if (event instanceof FileOperationEvent) {
			FileOperationEvent fileEvent = (FileOperationEvent) event;
			jumpserverSessionService.uploadSessionFileOperationRecord(fileEvent);
		}
	}

}
