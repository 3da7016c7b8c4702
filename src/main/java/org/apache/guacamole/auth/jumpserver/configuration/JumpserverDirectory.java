/*
 * Wraps a supplied map as a Guacamole directory whose add and remove change that map itself
 * instead of failing, with each object keyed by its own identifier.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.Map;

import org.apache.guacamole.net.auth.Identifiable;
import org.apache.guacamole.net.auth.simple.SimpleDirectory;

/**
 * 直接读写给定Map的目录, 登录后添加的连接也能在该用户的上下文中看到
 */
public class JumpserverDirectory<ObjectType extends Identifiable> extends SimpleDirectory<ObjectType> {

    public JumpserverDirectory(Map<String, ObjectType> objects) {
        super(objects);
    }

    @Override
    public void add(ObjectType object) {
        // An object whose identifier is already present replaces the earlier entry.
        getObjects().put(object.getIdentifier(), object);
    }

    @Override
    public void remove(String identifier) {
        getObjects().remove(identifier);
    }
}
