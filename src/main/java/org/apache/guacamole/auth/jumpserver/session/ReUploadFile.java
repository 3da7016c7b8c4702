/*
 * Describes one replay file waiting to be uploaded again, by session ID, date folder and full
 * path; equality and hash use the path alone, so a set holds each file once.
 */
package org.apache.guacamole.auth.jumpserver.session;

/**
 * 待重传的录像文件, name为文件完整路径, 同名即为同一文件
 */
public class ReUploadFile {

    private final String uuid; // 会话ID
    private final String date; // 日期目录名
    private final String name; // 文件路径

    public ReUploadFile(String uuid, String date, String name) {
        this.uuid = uuid;
        this.date = date;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // The uuid and date fields are ignored, so two entries with the same path but different
        // sessions are equal; a null name throws here.
        return o instanceof ReUploadFile && name.equals(((ReUploadFile) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "ReUploadFile{uuid=" + uuid + ", date=" + date + ", name=" + name + "}";
    }
}
