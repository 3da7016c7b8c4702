/*
 * Task data from a heartbeat reply, where name selects the kind of task and args carries its
 * argument.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 心跳返回的终端任务
 */
public class SessionTask extends JumpserverObject {

    private String id; // 任务ID
    private String name; // 任务名称
    private String args; // 任务参数(会话ID)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    /**
     * 是否为关闭会话任务
     */
    public boolean isKillSessionTask() {
        // Putting the constant first makes this return false rather than throw when name is null.
        // The match is exact and case-sensitive.
        return "kill_session".equals(name);
    }
}
