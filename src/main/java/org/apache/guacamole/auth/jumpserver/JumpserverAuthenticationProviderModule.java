/*
 * Binds the five Jumpserver services (configuration, registration, API access, session management
 * and session recording) into Guice in singleton scope, so every injection point shares one
 * instance of each service and any state it holds.
 */
package org.apache.guacamole.auth.jumpserver;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.configuration.JumpserverConfigurationService;
import org.apache.guacamole.auth.jumpserver.register.JumpserverRegisterService;
import org.apache.guacamole.auth.jumpserver.session.JumpserverSessionService;
import org.apache.guacamole.auth.jumpserver.session.RecordService;

/**
 * 将由Jumpserver提供的服务、接口以单例形式绑定到Guice
 */
public class JumpserverAuthenticationProviderModule implements Module {

  /**
   * Each bind names the concrete class with no target, so Guice constructs it itself; without the
   * SINGLETON scope each injection site would get its own separate instance.
   */
  @Override
  public void configure(Binder binder) {
    // 配置管理服务
    binder.bind(JumpserverConfigurationService.class)
      .in(Scopes.SINGLETON);
    // 设备注册管理服务
    binder.bind(JumpserverRegisterService.class)
      .in(Scopes.SINGLETON);
    // 注册Jumpserver访问接口
    binder.bind(JumpserverService.class)
      .in(Scopes.SINGLETON);
    //JumpServer会话管理服务
    binder.bind(JumpserverSessionService.class)
      .in(Scopes.SINGLETON);
    //Guacd会话记录服务
    binder.bind(RecordService.class)
      .in(Scopes.SINGLETON);
  }

}
