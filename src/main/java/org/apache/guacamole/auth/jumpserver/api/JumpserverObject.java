/*
 * Base for API objects whose toString serializes the object to JSON with fastjson.
 */
package org.apache.guacamole.auth.jumpserver.api;

import com.alibaba.fastjson.JSON;

public class JumpserverObject {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
